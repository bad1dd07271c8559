/*
 * Checks that slot keys sent on a Redis stream reach every StreamListenerForTableKey reading it,
 * the sender included. Each key is expected to land in that manager's ClusterObserver. Two
 * managers each get a listener thread on one new stream. The test then asks both threads to stop,
 * joins them and deletes the stream.
 */
package cluster;

import static balance.Services.*;
import static org.junit.jupiter.api.Assertions.*;

import balance.BalanceManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class StreamListenerForTableKeyTest {
    @AfterEach
    void stop() {
        stopManagers();
    }

    @Test
    void slotKeysReachEveryListenerFromStreamStartAndShutDownEndsLoop() throws Exception {
        // The nanoTime suffix gives each run its own stream, so entries from earlier runs are
        // never read.
        String streamID = "tableKeys:" + System.nanoTime();
        BalanceManager sender = startManager();
        BalanceManager receiver = startManager();
        StreamListenerForTableKey sending = new StreamListenerForTableKey(streamID, sender);
        sending.start();
        sending.sendNewKeyAddedMessage("early", "{slot0}");
        // Started after the first entry was sent, so it finds it only by reading from the start.
        StreamListenerForTableKey receiving = new StreamListenerForTableKey(streamID, receiver);
        receiving.start();
        await(() -> "{slot0}".equals(receiver.getClusterObserver().getSlotKeyForTable("early")));
        sending.sendNewKeyAddedMessage("accounts", "{slot1}");
        await(() -> "{slot1}".equals(receiver.getClusterObserver().getSlotKeyForTable("accounts")));
        // The sender reads its own entry too, so its ClusterObserver also gets the key.
        await(() -> "{slot1}".equals(sender.getClusterObserver().getSlotKeyForTable("accounts")));

        sending.shutDown();
        receiving.shutDown();
        // shutDown only asks each loop to end; join waits up to five seconds for each thread.
        sending.join(5000);
        receiving.join(5000);
        assertFalse(sending.isAlive() || receiving.isAlive());
        try (Jedis jedis = node()) {
            jedis.del(streamID);
        }
    }
}
