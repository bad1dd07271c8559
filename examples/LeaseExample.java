/*
 * Command-line demo of BalanceManager. The first three arguments name the Redis seed node and
 * password, the fourth the account, and the rest amounts to lease. It prints the database
 * spendable, leases each amount in turn and gives back only the last lease before shutting the
 * manager down.
 */
import balance.BalanceManager;

/**
 * Leases money for one account the way a calling service does, then gives the last lease back.
 */
public class LeaseExample {
    public static void main(String[] args) {
        // At least one amount must follow the four fixed arguments.
        if (args.length < 5) {
            System.out.println("usage: LeaseExample <redisHost> <redisPort> <redisPass> <accountId> <amount>...");
            return;
        }
        long accountId = Long.parseLong(args[3]);
        BalanceManager balanceManager = new BalanceManager(args[0], Integer.parseInt(args[1]), args[2]);
        System.out.println("spendable in database: " + balanceManager.readFromDb(accountId));

        double lease = 0;
        for (int i = 4; i < args.length; i++) {
            lease = balanceManager.getLease(accountId, Double.parseDouble(args[i]));
            System.out.println("asked " + args[i] + ", leased " + lease);
        }
        balanceManager.returnLease(accountId, lease);
        System.out.println("returned " + lease);
        balanceManager.onProcessShutdown();
    }
}
