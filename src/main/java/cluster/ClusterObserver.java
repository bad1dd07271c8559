/*
 * Holds the settings for a Redis Cluster, the one JedisCluster built from them, and a slot key for
 * each table. The constructor only stores settings. loadClusterNodes must run before
 * getClusterConnection, or it returns null. Slot keys live in a ConcurrentHashMap, so listener
 * threads and callers can write and read them at the same time.
 */
package cluster;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Protocol;

/**
 * Connects to a Redis Cluster through one seed node and hands out the shared JedisCluster, which
 * pools its node connections and is safe to use from several threads. Also keeps the slot key of
 * each table, as shared over the stream by StreamListenerForTableKey.
 */
public class ClusterObserver {
	/**
	 * Passed to JedisCluster as the most attempts a command may make across redirects and failed
	 * connections.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private final Logger logger = LoggerFactory.getLogger(ClusterObserver.class);
	private final String redisHost;
	private final int redisPort;
	private final String redisPass;
	private final ConcurrentHashMap<String, String> tableSlotKeyMap = new ConcurrentHashMap<>();
	private JedisCluster jedisCluster;

	public ClusterObserver(String redisHost, int redisPort, String redisPass) {
		this.redisHost = redisHost;
		this.redisPort = redisPort;
		// Null and empty both become null, so no password is sent to the nodes.
		this.redisPass = redisPass == null || redisPass.isEmpty() ? null : redisPass;
	}

	/**
	 * Jedis reads the other nodes and the slot map from the seed node.
	 */
	public void loadClusterNodes() {
		// Both default timeouts are used, one for connecting and one for reading.
		jedisCluster = new JedisCluster(new HostAndPort(redisHost, redisPort), Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT,
				MAX_ATTEMPTS, redisPass, new GenericObjectPoolConfig<Jedis>());
		// getClusterNodes is keyed by host and port, so this logs every node that was found.
		logger.debug("Connected to cluster nodes: {}", jedisCluster.getClusterNodes().keySet());
	}

	public JedisCluster getClusterConnection() {
		return jedisCluster;
	}

	/**
	 * The JedisCluster is shared, so it stays open; its node connections go back to their pools by
	 * themselves after each command.
	 */
	public void freeClusterConnection(JedisCluster jedisCluster) {
	}

	public void saveSlotKeyForTable(String tableName, String slotKey) {
		// A later message for the same table overwrites the earlier slot key.
		tableSlotKeyMap.put(tableName, slotKey);
	}

	public String getSlotKeyForTable(String tableName) {
		// Null until a slot key for that table has been saved.
		return tableSlotKeyMap.get(tableName);
	}
}
