/*
 * Keeps this process's per-account balance leases, with one LeaseDTO per account that draws chunks
 * from a shared Redis cluster and serves callers from its local share. The constructor loads the
 * cluster nodes first, then makes a publisher and starts a listener on the same channel using that
 * cluster connection. getLeasesFromOtherBMs hands part or all of an account's local share back to
 * Redis, using the threshold and percentage settings. onProcessShutdown returns every local share
 * and unsubscribes.
 */
package balance;

import cluster.ClusterObserver;
import cluster.PubSubListener;
import cluster.PubSubPublisher;
import cluster.PubSubSubscriber;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalanceManager {
    /**
     * Shared by all instances and used only to give each instance's logger a distinct name.
     */
    private static int ID = 0;

    /**
     * The publisher and the listener both use this name, so empty-lease notices from this process
     * go out on the channel it also listens on.
     */
    private static final String balanceSyncChannel = "EmptyLease";
    public static final String TOKENIZER = ";";
    private double thresholdToReleaseFullAmount;
    private double percentageToRelease;
    private final Logger logger;
    public static final String CLIENT_BALANCE_TABLE = "vbClientBalance";

    private ClusterObserver clusterObserver;
    private final ConcurrentHashMap<Long, LeaseDTO> accountIdLeaseDtoMap;
    private PubSubSubscriber pubSubSubscriber;
    private PubSubPublisher pubSubPublisher;
    private PubSubListener pubSubListener;

    /**
     * Each LeaseDTO reads this on every refill, so a change applies to the next refill of any
     * account.
     */
    private double defaultLeaseChunkAmount = 100.0;

    public BalanceManager(String redisHost, int redisPort, String redisPass) {
        logger = LoggerFactory.getLogger("BalanceManager[" + ID++ + "]");

        this.clusterObserver = new ClusterObserver(redisHost, redisPort, redisPass);
        clusterObserver.loadClusterNodes();
        logger.debug("Redis connections initialized.");

        this.thresholdToReleaseFullAmount = 20.0;
        this.percentageToRelease = 75.0;

        this.accountIdLeaseDtoMap = new ConcurrentHashMap<>();

        pubSubPublisher = new PubSubPublisher(clusterObserver.getClusterConnection(), balanceSyncChannel);

        pubSubSubscriber = new PubSubSubscriber(this);
        pubSubListener = new PubSubListener(balanceSyncChannel, pubSubSubscriber, this.clusterObserver.getClusterConnection());
        pubSubListener.start();
    }

    /**
     * Returns cbBalance plus cbCreditLimit, e.g. balance 50 and limit 20 give 70; no matching row
     * or any exception gives 0.0, and if several rows match, the last one wins.
     */
    public double readFromDb(long accountId) {
        double balance = 0.0;
        Connection connection = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            try (Statement stmt = connection.createStatement();
                 ResultSet resultSet = stmt.executeQuery("select cbBalance, cbCreditLimit from vbClientBalance where cbAccountID=" + accountId + ";")) {
                while(resultSet.next()){
                    balance = Double.parseDouble(resultSet.getString(LeaseDTO.BALANCE_FIELD));
                    //read credit_limit from table
                    double credit = Double.parseDouble(resultSet.getString("cbCreditLimit"));
                    balance += credit;
                }
            }
        } catch (Exception e) {
            logger.debug("Got exception: ", e);
        } finally {
            if (connection != null) DatabaseManager.getInstance().freeConnection(connection);
        }
        return balance;
    }

    public double getLease(long accountId, double leaseAmount) {
        LeaseDTO leaseDTO;
        // The map lock makes lookup and creation one step, so an account gets at most one
        // LeaseDTO; its constructor, which may read the database and Redis, runs while this lock
        // is held.
        synchronized (accountIdLeaseDtoMap) {
            leaseDTO = accountIdLeaseDtoMap.computeIfAbsent(accountId, k -> new LeaseDTO(accountId, this));
        }
        return leaseDTO.getLease(leaseAmount);
    }

    public void returnLease(long accountId, double leaseAmount) {
        LeaseDTO leaseDTO;
        synchronized (accountIdLeaseDtoMap) {
            // An unseen account gets a LeaseDTO first, and the returned amount is added to the
            // local share, not to Redis.
            leaseDTO = accountIdLeaseDtoMap.computeIfAbsent(accountId, k -> new LeaseDTO(accountId, this));
        }
        leaseDTO.decreaseLeaseAmount(leaseAmount);
    }

    public void getLeasesFromOtherBMs(long accountID) {
        // Accounts this process never leased are skipped, so releasing never creates a LeaseDTO or
        // reads the database.
        if (!accountIdLeaseDtoMap.containsKey(accountID)) return;
        LeaseDTO leaseDTOToRelease = accountIdLeaseDtoMap.get(accountID);
        // With threshold 20 and percentage 75, a share of 15 releases all 15, while a share of 80
        // releases 60 and keeps 20.
        if (leaseDTOToRelease.getAvailableLocalBalance() <= thresholdToReleaseFullAmount) {
            //return all of the money
            leaseDTOToRelease.returnAvailableBalancePercentage(100.0);
        } else {
            leaseDTOToRelease.returnAvailableBalancePercentage(percentageToRelease);
        }
    }

    public void onProcessShutdown() {
        for (LeaseDTO dto : accountIdLeaseDtoMap.values()) {
            // LeaseDTO skips a full release for an account if the previous full release was under
            // 10 seconds ago.
            dto.returnAvailableBalancePercentage(100);
        }
        pubSubSubscriber.unsubscribe(new String[]{balanceSyncChannel});
    }

    public ClusterObserver getClusterObserver() {
        return clusterObserver;
    }

    public double getDefaultLeaseChunkAmount() {
        return defaultLeaseChunkAmount;
    }

    public void setDefaultLeaseChunkAmount(double defaultLeaseChunkAmount) {
        this.defaultLeaseChunkAmount = defaultLeaseChunkAmount;
    }

    public double getThresholdToReleaseFullAmount() {
        return thresholdToReleaseFullAmount;
    }

    public void setThresholdToReleaseFullAmount(double thresholdToReleaseFullAmount) {
        // Negative values are ignored and the old value is kept.
        if (thresholdToReleaseFullAmount < 0) {
            logger.error("Trying to set thresholdToReleaseFullAmount to an invalid format. Setting it to {}", this.thresholdToReleaseFullAmount);
            return;
        }
        this.thresholdToReleaseFullAmount = thresholdToReleaseFullAmount;
    }

    public double getPercentageToRelease() {
        return percentageToRelease;
    }

    public void setPercentageToRelease(double percentageToRelease) {
        // Only values from 0 to 100 inclusive are taken; anything else leaves the current value.
        if (percentageToRelease > 100 || percentageToRelease < 0) {
            logger.error("Trying to set percentageToRelease to an invalid format. Setting it to {}", this.percentageToRelease);
            return;
        }
        this.percentageToRelease = percentageToRelease;
    }

    public PubSubPublisher getPubSubPublisher() {
        return pubSubPublisher;
    }
}
