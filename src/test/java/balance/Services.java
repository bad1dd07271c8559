/*
 * Static helpers shared by the tests. They start and stop BalanceManagers against the fixed local
 * Redis node, open direct Jedis connections to it, write test accounts into the database and read
 * the Redis balance back. startManager and stopManagers read the EmptyLease subscriber count and
 * wait until listeners have come up or gone away.
 */
package balance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

/**
 * The Redis Cluster node and MariaDB that scripts/services.sh starts, and test accounts on them.
 */
public class Services {
    public static final String REDIS_HOST = "localhost";
    public static final int REDIS_PORT = 7000;
    public static final String REDIS_PASS = "balancepass";
    /**
     * Every manager that startManager has returned since the last stopManagers; stopManagers needs
     * their number.
     */
    private static final List<BalanceManager> started = new ArrayList<>();

    /**
     * Returns once the manager's listener has subscribed, so that it can be shut down.
     */
    public static BalanceManager startManager() {
        int subscribers = subscribers();
        BalanceManager balanceManager = new BalanceManager(REDIS_HOST, REDIS_PORT, REDIS_PASS);
        await(() -> subscribers() == subscribers + 1);
        started.add(balanceManager);
        return balanceManager;
    }

    public static void stopManagers() {
        int subscribers = subscribers();
        started.forEach(BalanceManager::onProcessShutdown);
        // Each shut-down manager should remove one EmptyLease subscriber; the list size is read
        // before the list is cleared.
        await(() -> subscribers() == subscribers - started.size());
        started.clear();
    }

    public static int subscribers() {
        try (Jedis jedis = node()) {
            // pubsubNumSub maps each channel name to its subscriber count as a string.
            return Integer.parseInt(jedis.pubsubNumSub("EmptyLease").get("EmptyLease"));
        }
    }

    public static Jedis node() {
        // Each call opens a new connection, and every caller here closes it with
        // try-with-resources.
        Jedis jedis = new Jedis(REDIS_HOST, REDIS_PORT);
        jedis.auth(REDIS_PASS);
        return jedis;
    }

    /**
     * Writes the account's row and removes its Redis hash, so that its first lease seeds it again.
     */
    public static void account(long accountId, double balance, double creditLimit) throws Exception {
        Connection connection = DatabaseManager.getInstance().getConnection();
        // REPLACE INTO overwrites any row with the same ID, so a test can be rerun with the same
        // account.
        try (PreparedStatement stmt = connection.prepareStatement("REPLACE INTO vbClientBalance (cbAccountID, cbBalance, cbCreditLimit) VALUES (?, ?, ?)")) {
            stmt.setLong(1, accountId);
            stmt.setDouble(2, balance);
            stmt.setDouble(3, creditLimit);
            stmt.executeUpdate();
        } finally {
            // The connection was opened outside the try-with-resources, so it is released here
            // even when the write fails.
            DatabaseManager.getInstance().freeConnection(connection);
        }
        try (Jedis jedis = node()) {
            jedis.del(BalanceManager.CLIENT_BALANCE_TABLE + ":" + accountId);
        }
    }

    public static double redisBalance(long accountId) {
        try (Jedis jedis = node()) {
            // Double.parseDouble throws on the null that hget returns when the hash or field is
            // missing.
            return Double.parseDouble(jedis.hget(BalanceManager.CLIENT_BALANCE_TABLE + ":" + accountId, LeaseDTO.BALANCE_FIELD));
        }
    }

    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to five seconds; the final assert fails the test if the
        // condition still does not hold.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again instead of losing it.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean(), "condition not met within 5 s");
    }
}
