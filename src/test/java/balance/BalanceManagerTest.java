/*
 * Integration tests that drive BalanceManager instances against the live Redis node and database
 * from Services. After each step they check the lease amounts and the Redis hash balance. Each
 * test writes its own account ID, so tests share no Redis keys. The arithmetic below assumes Redis
 * is seeded with balance plus credit limit and that a lease draws a chunk of 100. Anything left
 * after 75% or a threshold of 20 is released stays local. stop shuts down every started manager so
 * its subscription does not leak into the next test.
 */
package balance;

import static balance.Services.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

class BalanceManagerTest {
    @AfterEach
    void stop() {
        stopManagers();
    }

    @Test
    void connectsWithPasswordAndSubscribesToEmptyLease() {
        // The count is taken relative to the current one because other managers may still be
        // subscribed.
        int subscribers = subscribers();
        startManager();
        assertEquals(subscribers + 1, subscribers());
        assertThrows(JedisException.class, () -> new BalanceManager(REDIS_HOST, REDIS_PORT, "wrong" + REDIS_PASS));
    }

    @Test
    void spendableIsBalancePlusCreditLimitAndZeroForUnknownAccount() throws Exception {
        account(9002, 50, 100);
        BalanceManager balanceManager = startManager();
        assertEquals(150.0, balanceManager.readFromDb(9002));
        assertEquals(0.0, balanceManager.readFromDb(-9002));
    }

    @Test
    void leasesInChunksFromRedisSeededOnceFromDatabase() throws Exception {
        account(9003, 50, 100);
        BalanceManager balanceManager = startManager();
        // The first lease seeds Redis with 150 and moves a 100 chunk out, leaving 50 there and 70
        // held locally after handing out 30.
        assertEquals(30.0, balanceManager.getLease(9003, 30));
        assertEquals(50.0, redisBalance(9003));
        // The 60 comes out of the 70 held locally, so Redis stays at 50.
        assertEquals(60.0, balanceManager.getLease(9003, 60));
        assertEquals(50.0, redisBalance(9003));
        // The key exists now, so a second instance draws what is left instead of seeding again.
        assertEquals(10.0, startManager().getLease(9003, 10));
        // The new instance took all 50 even though that is less than a chunk.
        assertEquals(0.0, redisBalance(9003));
    }

    @Test
    void zeroOrNegativeLeaseReturnsZeroAndTouchesNothing() throws Exception {
        account(9004, 50, 100);
        BalanceManager balanceManager = startManager();
        assertEquals(0.0, balanceManager.getLease(9004, -5));
        assertEquals(0.0, balanceManager.getLease(9004, 0));
        // Redis still holds the seeded 150, so neither non-positive ask took a chunk.
        assertEquals(150.0, redisBalance(9004));
        assertEquals(10.0, balanceManager.getLease(9004, 10));
    }

    @Test
    void returnedLeaseServesLaterLeasesWithoutRedis() throws Exception {
        account(9005, 50, 100);
        BalanceManager balanceManager = startManager();
        balanceManager.getLease(9005, 30);
        balanceManager.returnLease(9005, 30);
        // The 30 returned joins the 70 kept locally, making 100, which covers 90 without another
        // chunk.
        assertEquals(90.0, balanceManager.getLease(9005, 90));
        assertEquals(50.0, redisBalance(9005));
    }

    @Test
    void emptyRedisPublishesAndOtherInstanceReleasesShareWhileAskerWaitsOneSecond() throws Exception {
        account(9006, 50, 100);
        BalanceManager holder = startManager();
        BalanceManager spender = startManager();
        // holder takes a 100 chunk, keeping 90 locally and leaving 50 in Redis.
        assertEquals(10.0, holder.getLease(9006, 10));
        // Redis holds 50: a partial chunk.
        assertEquals(40.0, spender.getLease(9006, 40));
        assertEquals(0.0, redisBalance(9006));
        // Redis is empty: the 10 left locally, and EmptyLease makes the holder send back 75% of 90.
        assertEquals(10.0, spender.getLease(9006, 30));
        await(() -> redisBalance(9006) == 67.5);
        // Redis now holds 67.5, yet within a second of running dry spender gets nothing; after the
        // sleep it draws again.
        assertEquals(0.0, spender.getLease(9006, 5));
        Thread.sleep(1000);
        assertEquals(5.0, spender.getLease(9006, 5));
    }

    @Test
    void atOrBelowThresholdAllIsReleasedAtMostOncePerTenSeconds() throws Exception {
        account(9007, 100, 0);
        BalanceManager balanceManager = startManager();
        // The 100 chunk empties Redis and leaves 15 locally, which is at or below the default
        // threshold of 20.
        assertEquals(85.0, balanceManager.getLease(9007, 85));
        balanceManager.getPubSubPublisher().publishExhaustedLeaseStatus(9007);
        // The exhausted status makes the listener put back all 15 rather than 75% of it.
        await(() -> redisBalance(9007) == 15.0);
        balanceManager.returnLease(9007, 10);
        // This second request comes within ten seconds of the first, so the 10 now held locally
        // stays put and Redis keeps 15.
        balanceManager.getPubSubPublisher().publishEmptyLeaseStatus(9007);
        Thread.sleep(300);
        assertEquals(15.0, redisBalance(9007));
    }

    @Test
    void releaseRefusedByRedisKeepsMoneyLocal() throws Exception {
        account(9010, 100, 0);
        BalanceManager balanceManager = startManager();
        // Redis drops to 0 and 90 stays local.
        assertEquals(10.0, balanceManager.getLease(9010, 10));
        try (Jedis jedis = node()) {
            // With no replica connected, the node refuses every write.
            jedis.configSet("min-replicas-to-write", "1");
            try {
                balanceManager.getLeasesFromOtherBMs(9010);
            } finally {
                // Restored in finally so that a failing call cannot leave the node refusing writes
                // in later tests.
                jedis.configSet("min-replicas-to-write", "0");
            }
        }
        assertEquals(0.0, redisBalance(9010));
        balanceManager.getLeasesFromOtherBMs(9010);
        // 75% of 90 shows that the whole 90 was still held locally after the refused attempt.
        assertEquals(67.5, redisBalance(9010));
    }

    @Test
    void shutdownReturnsLocalLeasesAndEndsListener() throws Exception {
        account(9008, 50, 100);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        BalanceManager balanceManager = startManager();
        // The listener is the thread that appeared during startManager and whose name has the
        // PubSubListener[ prefix.
        Thread listener = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("PubSubListener[")).findFirst().orElseThrow();
        balanceManager.getLease(9008, 30);
        stopManagers();
        // Shutdown put the 70 held locally back onto the 50 in Redis.
        assertEquals(120.0, redisBalance(9008));
        listener.join(5000);
        assertFalse(listener.isAlive());
    }

    @Test
    void tuningSettersRefuseOutOfRangeValues() throws Exception {
        account(9009, 50, 100);
        BalanceManager balanceManager = startManager();
        balanceManager.setDefaultLeaseChunkAmount(40);
        // With a 40 chunk, a lease of 10 takes Redis from 150 to 110.
        assertEquals(10.0, balanceManager.getLease(9009, 10));
        assertEquals(110.0, redisBalance(9009));
        balanceManager.setThresholdToReleaseFullAmount(-1);
        balanceManager.setPercentageToRelease(101);
        balanceManager.setPercentageToRelease(-1);
        // The out-of-range values were ignored, so the defaults remain.
        assertEquals(20.0, balanceManager.getThresholdToReleaseFullAmount());
        assertEquals(75.0, balanceManager.getPercentageToRelease());
        balanceManager.setThresholdToReleaseFullAmount(0);
        balanceManager.setPercentageToRelease(100);
        // 0 and 100 are accepted as the bounds.
        assertEquals(0.0, balanceManager.getThresholdToReleaseFullAmount());
        assertEquals(100.0, balanceManager.getPercentageToRelease());
    }
}
