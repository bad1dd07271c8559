/*
 * Holds one process's leased share of an account's balance and moves money between it and a Redis
 * hash field shared by all processes. The constructor seeds that field from the database when the
 * key is missing. getLease serves from the local share, and when it is short, pulls a chunk from
 * Redis and keeps only what Redis could cover, publishing an empty-lease notice if Redis had
 * nothing. decreaseLeaseAmount puts money back locally, while returnAvailableBalancePercentage
 * pushes part of the share back to Redis.
 */
package balance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

import util.DisplayFormat;
import util.Functions;

public class LeaseDTO {
    private final Logger logger;
    private final long accountID;

    public static final String BALANCE_FIELD = "cbBalance";
    private final BalanceManager balanceManager;
    /**
     * Money already taken out of Redis for this account; callers are served from it without a
     * Redis call.
     */
    private double availableLocalBalance;

    //time in milliseconds
    private long balanceZeroTime;
    /**
     * Time of the last full release, in milliseconds, which limits full releases to one per
     * WAIT_TIME_FULL_RELEASE seconds.
     */
    private long fullBalanceReleaseTime;
    /**
     * In seconds; it is multiplied by 1000 before being compared with the millisecond clock.
     */
    public static final long WAIT_TIME_FULL_RELEASE = 10;

    private final Object localBalanceTransactionLock = new Object();

    public LeaseDTO(long accountID, BalanceManager balanceManager) {
        this.accountID = accountID;
        this.balanceManager = balanceManager;
        // Starting at 0 means the one-second empty window cannot apply until the share first runs
        // out.
        this.balanceZeroTime = 0;
        this.availableLocalBalance = 0;
        this.fullBalanceReleaseTime = 0L;

        logger = LoggerFactory.getLogger("LeaseDTO{" + this.accountID + "}");
        loadLeaseInfoToClusterIfNotPresent();
    }

    private void loadLeaseInfoToClusterIfNotPresent() {
        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + ":" + accountID;
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            if (!jedisCluster.exists(leaseKey)) {
                try {
                    logger.debug("Reading accountID: {} from database", accountID);
                    double balance = balanceManager.readFromDb(accountID);
                    // A zero result, including no row or a failed read, writes nothing, so the key
                    // stays absent and the next new LeaseDTO reads the database again.
                    if (balance != 0.0) {
                        double remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, balance);
                        // hincrByFloat returns the new total; anything other than the amount just
                        // added means another process seeded first. For example, if both add 70,
                        // this one sees 140 and takes its 70 back.
                        if (remainingBalance != balance) {
                            //returning balance because some other instance already loaded
                            jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, -balance);
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Exception", e);
                }
            }
        } catch (Exception e) {
            logger.debug("Exception", e);
        }
        balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);
    }

    public double getLease(double lease) {
        // Rounding comes first, so an amount that rounds to zero counts as a zero request.
        lease = DisplayFormat.getRoundedDecimal(lease, DisplayFormat.getDefaultDecimalPoint());
        if (lease == 0.0) {
            return lease;
        }
        if (lease < 0) {
            logger.error("Negative lease: " + lease + " was asked from: " + Functions.getStackTrace());
            return 0;
        }
        // check last time for balance is zero is less than 1 second
        if (System.currentTimeMillis() - balanceZeroTime < 1000) {
            // give empty lease
            return 0.0;
        }
        // The local check, the Redis refill and the final deduction all run under this lock, so
        // they act as one step for the account.
        synchronized (localBalanceTransactionLock) {
            // The test is strictly greater, so a request equal to the whole share triggers a
            // refill first; a share of 10 and a request of 10 pull a new chunk.
            if (availableLocalBalance > lease) {
                availableLocalBalance -= lease;
                availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                return lease;
            }

            String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + ":" + accountID;
            long startTime = System.currentTimeMillis();
            JedisCluster jedisCluster = null;
            try {
                jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
                double localBalanceLeaseChunk = balanceManager.getDefaultLeaseChunkAmount();
                // remove money from redis
                double remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, -localBalanceLeaseChunk);
                long secondTime = System.currentTimeMillis();
                remainingBalance = DisplayFormat.getRoundedDecimal(remainingBalance, DisplayFormat.getDefaultDecimalPoint());

                long time = secondTime - startTime;
                logger.debug("Increase lease: {} result {} time {} ms", localBalanceLeaseChunk, remainingBalance, time);
                if (remainingBalance >= 0) {
                    // localBalanceLease is removed successfully
                    availableLocalBalance += localBalanceLeaseChunk;
                    availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                } else if (-remainingBalance < localBalanceLeaseChunk) {
                    // only part of localBalanceLease was available, return the overdrawn amount back
                    double returnBalance = -remainingBalance;
                    // With a chunk of 100 and 30 in Redis, the result is -70, so 70 goes back, 30
                    // stays local and Redis ends at 0.
                    returnBalance = DisplayFormat.getRoundedDecimal(returnBalance, DisplayFormat.getDefaultDecimalPoint());
                    // return back negative balance
                    jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, returnBalance);
                    // keep remaining localBalanceLease
                    availableLocalBalance += localBalanceLeaseChunk - returnBalance;
                    availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                    logger.warn("Returned back negative lease {} and doing partial lease {} ",returnBalance, localBalanceLeaseChunk - returnBalance);
                } else {
                    // return back localBalanceLease
                    remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, localBalanceLeaseChunk);
                    // Redis had nothing to give, so the whole chunk is put back.
                    remainingBalance = DisplayFormat.getRoundedDecimal(remainingBalance, DisplayFormat.getDefaultDecimalPoint());
                    logger.debug("Returned lease: {} result {}", localBalanceLeaseChunk, remainingBalance);
                    //raise flag that out of money
                    balanceManager.getPubSubPublisher().publishEmptyLeaseStatus(accountID);
                }
            } catch (Exception e) {
                logger.debug("Exception", e);
            }
            // On an exception the local share is left as it was, and the request is served from it
            // below.
            balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);

            // A share of 30 and a request of 50 return 30. In the partial and the empty case,
            // balanceZeroTime is set, so requests in the following second get 0 without touching
            // Redis.
            if (availableLocalBalance > lease) {
                availableLocalBalance -= lease;
                availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            } else if (availableLocalBalance > 0) {
                lease = availableLocalBalance;
                availableLocalBalance = 0;
                balanceZeroTime = System.currentTimeMillis();
            } else {
                // we have got zero balance , so mark the time of zero balance
                lease = 0;
                balanceZeroTime = System.currentTimeMillis();
            }
            return lease;
        }
    }

    public void decreaseLeaseAmount(double extraLease) {
        if (extraLease == 0.0) return;
        // Negative amounts are only logged and are still added, which lowers the share.
        if (extraLease < 0.0) {
            logger.warn("Returning negative lease: " + extraLease + " calledFrom: " + Functions.getStackTrace());
        }
        synchronized (localBalanceTransactionLock) {
            availableLocalBalance += extraLease;
            availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            logger.debug("Returned lease: {} result {}", extraLease, availableLocalBalance);
        }
    }

    public double getLeasedBalance() {
        return availableLocalBalance;
    }

    public void returnAvailableBalancePercentage(double percentage) {
        // The empty check and the full-release time gate both run before the lock is taken.
        if (availableLocalBalance == 0) {
            return;
        }
        if (percentage == 100.0) {
            // Only 100% releases are rate-limited; partial releases always go ahead.
            if (System.currentTimeMillis() - fullBalanceReleaseTime < WAIT_TIME_FULL_RELEASE * 1000) {
                logger.debug("Balance release time is under threshold");
                return;
            }
            fullBalanceReleaseTime = System.currentTimeMillis();
        }

        double releaseAmount;
        synchronized (localBalanceTransactionLock) {
            // A share of 80 at 75% releases 60 and keeps 20. The deduction happens before the
            // Redis call, so concurrent leases can no longer spend the released money.
            releaseAmount = availableLocalBalance * percentage / 100;
            availableLocalBalance -= releaseAmount;
        }
        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + ":" + accountID;
        long startTime = System.currentTimeMillis();
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            releaseAmount = DisplayFormat.getRoundedDecimal(releaseAmount, DisplayFormat.getDefaultDecimalPoint());
            double availableAmountInRedis = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, releaseAmount);
            long time = System.currentTimeMillis() - startTime;
            availableAmountInRedis  = DisplayFormat.getRoundedDecimal(availableAmountInRedis, DisplayFormat.getDefaultDecimalPoint());
            logger.debug("Returned lease: {}, availableAmountInRedis: {}, Time: {} ms", releaseAmount, availableAmountInRedis, time);
        } catch (Exception e) {
            logger.debug("Exception", e);
            // Redis did not take the amount, so it stays local.
            synchronized (localBalanceTransactionLock) {
                availableLocalBalance += releaseAmount;
            }
        }
        balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);
    }

    public double getAvailableLocalBalance() {
        return availableLocalBalance;
    }
}
