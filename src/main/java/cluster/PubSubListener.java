/*
 * Runs one Redis cluster channel subscription on its own thread, handing each received message to
 * the given PubSubSubscriber.
 */
package cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class PubSubListener extends Thread{
	private Logger logger;
	private static int ID = 0;
	private String pubSubChannel;
	private final PubSubSubscriber pubSubSubscriber;
	private final JedisCluster jedisCluster;
	public PubSubListener(String channel, PubSubSubscriber pubSubSubscriber, JedisCluster jedisCluster) {
		// The shared static counter gives each listener a distinct thread name, which also names
		// its logger.
		super("PubSubListener[" + (ID++) + "]");
		this.pubSubChannel = channel;
		this.pubSubSubscriber = pubSubSubscriber;
		this.jedisCluster = jedisCluster;
		logger = LoggerFactory.getLogger(this.getName());
	}
	
	
	public void run()
	{
		logger.debug("Inside PubSubListener");
		try{			
			// Blocks this thread until the subscription ends; any failure is logged and the thread
			// finishes.
			jedisCluster.subscribe(pubSubSubscriber, pubSubChannel);
		}catch(Exception e){
			logger.error("subscribe channel error", e);
		}
	}
}
