/*
 * Collects log entries in a list guarded by one lock, so several threads can append, prepend, copy
 * out or clear them. The static enabled flag, shared by all buffers, turns the three add methods
 * into no-ops, while clear and getEntries keep working.
 */
package PelveBex;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class LogBuffer {
	
	static boolean enabled = true;
	
	private List<LogEntry> entries = new LinkedList<LogEntry>();
	private final Lock lock = new ReentrantLock(); 
	
	final void add(LogEntry entry)
	{
		if(enabled)
		{
			try
			{
				lock.lock();
				entries.add(entry);
			}
			finally 
			{
				lock.unlock();
			}
		}
	}
	final void addAll(List<LogEntry> entries)
	{
		if(enabled)
		{
			try
			{
				lock.lock();
				this.entries.addAll(entries);
			}
			finally 
			{
				lock.unlock();
			}
		}
	}
	final void addAllFirst(List<LogEntry> entries)
	{
		if(enabled)
		{
			try
			{
				lock.lock();
				// Inserts the batch at the front in its given order, ahead of existing entries.
				this.entries.addAll(0, entries);
			}
			finally 
			{
				lock.unlock();
			}
		}
	}
	
	final List<LogEntry> getEntries() 
	{
		// Returns a copy taken under the lock, so other threads may add or clear meanwhile.
		try
		{
			lock.lock();
			return new LinkedList<LogEntry>(entries);
		}
		finally 
		{
			lock.unlock();
		}
	}
	
	final void clear() 
	{
		try
		{
			lock.lock();
			entries.clear(); 
		}
		finally 
		{
			lock.unlock();
		}
	}
}
