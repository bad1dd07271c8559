/*
 * Keeps table-to-slot-key mappings in step across processes through a Redis stream.
 * sendNewKeyAddedMessage appends one table and its slot key as a stream entry, and the thread's
 * run loop reads entries one at a time, recording each field pair through the cluster observer's
 * saveSlotKeyForTable. Both paths borrow a cluster connection from the cluster observer and hand
 * it back with freeClusterConnection. The loop goes on until shutDown, called from another thread,
 * clears the volatile running flag.
 */
package cluster;

import balance.BalanceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.StreamEntry;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.params.XReadParams;

public class StreamListenerForTableKey extends Thread{
	private static int ID = 0;
	private volatile boolean running;
	private Logger logger;
	private String streamID;
	private BalanceManager balanceManager;
	public StreamListenerForTableKey(String streamID, BalanceManager balanceManager)
	{
		logger = LoggerFactory.getLogger("StreamListenerForTableKey[" + streamID + "-" + (ID++) + "]");
		this.streamID = streamID;
		this.balanceManager = balanceManager;
	}
			
	@Override
	public void run()
	{
		logger.debug("Starting....");
		running = true;
		JedisCluster jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
		
		if(logger.isDebugEnabled())
		{
			logger.debug("Connected to redis");
		}
		
		// Each read returns at most one entry and waits up to one second for it, so that the loop
		// sees shutDown even when no entry arrives.
		XReadParams params = new XReadParams().count(1).block(1000);
		// Starting from ID 0-0 makes the first reads replay every entry already in the stream, so
		// tables announced before this listener started are recorded too.
		StreamEntryID entryID = new StreamEntryID();
		HashMap<String, StreamEntryID> streamMap = new HashMap<>();
		streamMap.put(streamID, entryID);

		while(running)
		{
			try
			{
				List<Map.Entry<String, List<StreamEntry>>> result = jedisCluster.xread(params, streamMap);
				// A read that times out with no entry returns null.
				if(result == null) continue;
				for(Iterator<Map.Entry<String, List<StreamEntry>>> itr = result.iterator(); itr.hasNext();)
				{
					Map.Entry<String, List<StreamEntry>> entry = itr.next();
					String streamIDLocal = entry.getKey();
					List<StreamEntry> entries = entry.getValue();

					for(StreamEntry streamObject:entries)
					{
						Map<String, String> map = streamObject.getFields();
						Set<String> tableNames = map.keySet();
						for(String tableName: tableNames)
						{
							String slotKey = map.get(tableName);
							logger.debug("Slot key: " + slotKey + " added for table: " + tableName);
							balanceManager.getClusterObserver().saveSlotKeyForTable(tableName, slotKey);
						}
						// Storing the last ID read makes the next xread return only newer entries;
						// without it the same entry would be read again on every pass.
						streamMap.put(streamIDLocal, streamObject.getID());
					}

				}
			}
			catch(Exception e)
			{
				// After a logged error the loop reads again at once with the same stored ID.
				logger.debug("Exception", e);
			}
		}
		balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);
		
	}
	
	public void sendNewKeyAddedMessage(String tableName, String slotKey)
	{
		JedisCluster jedisCluster = null;
		
		try
		{
			jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
			
			//HashMap<TableName, SlotKey>
			HashMap<String, String> streamMap = new HashMap<>();
			streamMap.put(tableName, slotKey);

			// NEW_ENTRY lets Redis assign the next increasing entry ID.
			jedisCluster.xadd(streamID, StreamEntryID.NEW_ENTRY, streamMap);
			
		}catch(Exception e)
		{
			logger.debug("Exception", e);
		}
		// Reached whether or not the add succeeded, so the connection is handed back after a
		// failed add as well.
		balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);
	}

	
	public void shutDown()
	{
		logger.debug("Shutting down....");
		// The loop ends once its current read returns, which the one-second block timeout bounds.
		running = false;
		try{
			this.interrupt();
		}catch(Exception e){}
	}
	
}
