/*
 * Receives lease-status messages from a Redis channel and, for each one, asks the BalanceManager
 * to get leases from other balance managers for the account named in the message; subscribe and
 * unsubscribe events are only logged.
 */
package cluster;

import balance.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

public class PubSubSubscriber extends JedisPubSub{
	private Logger logger;
	private static int ID = 0;
	private final BalanceManager balanceManager;
	public PubSubSubscriber(BalanceManager balanceManager) {
		this.balanceManager = balanceManager;
		logger = LoggerFactory.getLogger("PubSubSubscriber[" + (ID++) + "]");
	}
	
	@Override
	public void onMessage(String channel, String message) {
		logger.debug("receive redis published message, channel {}, message {}", channel, message);
		// split treats TOKENIZER as a regular expression, and the second token must parse as a
		// long: status, separator, 42 yields account 42, while a message with no second token
		// throws out of onMessage.
		String[] tokens = message.split(BalanceManager.TOKENIZER);
		balanceManager.getLeasesFromOtherBMs(Long.parseLong(tokens[1]));
	}
	
	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
		logger.debug("subscribe redis channel success, channel {}, subscribedChannels {}", channel, subscribedChannels);
	}
	
	@Override
	public void onUnsubscribe(String channel, int subscribedChannels) {
		logger.debug("unsubscribe redis channel, channel {}, subscribedChannels {}", channel, subscribedChannels);
	}
	
}
