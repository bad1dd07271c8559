/*
 * Publishes lease-status notices to one cluster channel as text made of a status,
 * BalanceManager.TOKENIZER and an account ID; PubSubSubscriber splits such text and reads the
 * account ID from the second token.
 */
package cluster;

import balance.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class PubSubPublisher {
	private Logger logger;
	private static int ID = 0;
	/**
	 * Either status leads the receiving PubSubSubscriber to the same call, because it reads only
	 * the account ID and ignores the status token.
	 */
	public static final String EMPTY_STATUS = "EmptyLease";
	public static final String EXHAUSTED_STATUS = "ExhaustedLease";
	private final JedisCluster jedisCluster;
	public String channelName;
	public PubSubPublisher(JedisCluster jedisCluster, String channelName) {
		this.jedisCluster = jedisCluster;
		this.channelName = channelName;
		logger = LoggerFactory.getLogger("PubSubPublisher[" + (ID++) + "]");
	}
	
	public void publishEmptyLeaseStatus(long accountID)
	{
		String message = EMPTY_STATUS + BalanceManager.TOKENIZER + accountID;
		jedisCluster.publish(channelName, message);
	}
	
	public void publishExhaustedLeaseStatus(long accountID)
	{
		String message = EXHAUSTED_STATUS + BalanceManager.TOKENIZER + accountID;
		jedisCluster.publish(channelName, message);
	}
	
}
