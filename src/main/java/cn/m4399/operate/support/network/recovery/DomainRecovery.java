package cn.m4399.operate.support.network.recovery;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.Filter;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.util.io.PropertiesUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * In a group with at least two domains, the first domain will be treated as primary domain,
 * and others for standby. Standby domains may not exists.
 * <p>
 * When a request to the primary domain failed, failure will be recorded but
 * not change the domain use now. A limited chance for failure will be tolerated for
 * each domain at every turn. If the primary domain broken until the failure reached count
 * limitation, it's always the next domain will be used as replacement, and so on.
 * <p>
 * Every time, the domain use now will get the url requested with and find the
 * actual edition based on the backup domains.
 * <p>
 * Once the domain group has been broken and replaced, it will be kept until checking
 * the primary domain available. User should provide the checkApi as a success. Or,
 * recovery will restore the primary domain once its restore time has passed, without checking.
 */
public class DomainRecovery {

    /**
     * Fair lock around RecordStore.remove and loadValid; being reentrant lets loadValid call
     * remove while holding it.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private RecordStore recordStore;
    /**
     * Restore checks are posted to the main thread's queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DomainSwitchListener listener;
    /**
     * Maps every registered name, primary or standby, to its group and position; a name listed in
     * two groups keeps the later position.
     */
    private final Map<String, CycleIndex> domainIndex = new ConcurrentHashMap<>();
    /**
     * Domain group
     */
    DomainCycle[] cycles;

    /**
     * Checks run in order: ready, network present, host parsable and code accepted, domain
     * registered, domain currently in use.
     */
    private void reportFailure(String url, int code, Filter<Integer> filter) {
        if (isNotReady()) {
            logDebug("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }

        if (DeviceUtils.isNoNetwork()) {
            logDebug("[DomainRecovery] No available net work\n");
            return;
        }

        String host = extractHost(url);
        if (host == null || !filter.accept(code)) {
            return;
        }

        CycleIndex index = findDomain(host);
        if (index == null) {
            return;
        }
        // Failures for a domain no longer in use are dropped, so late replies from old requests do
        // not push the group further.
        DomainCycle cycle = cycles[index.cycleIndex];
        // Only process active domains (now using).
        if (cycle.usingIndex != index.domainIndex) {
            logDebug("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
            return;
        }

        DomainState state = cycle.getDomain(index.domainIndex);
        state.markBroken();
        logDebug("[DomainRecovery] report url: %s(%s), %d\n", url, host, code);

        // With a threshold of 3, the third counted failure on the active domain switches the
        // group; successes never lower the count.
        if (state.isBroken()) {
            DomainState next = cycle.switchDomain();
            // Notify client.
            listener.onDomainSwitched(host, next.domain);
        }
    }

    private void logDebug(String format, Object... args) {
        Support.log.f(String.format(format, args));
    }

    /**
     * @return {@code true}: recovery not ready; Otherwise {@code false}.
     */
    private boolean isNotReady() {
        return cycles == null || recordStore == null;
    }

    /**
     * Find where a registered domain is placed.
     *
     * @param host Original host
     * @return The index of the domain if registered, otherwise {@code null}.
     */
    CycleIndex findDomain(String host) {
        return domainIndex.get(host);
    }

    /**
     * Strings starting with "http" are parsed as URLs; others containing a dot are taken as a bare
     * host; anything else, or a malformed URL, gives null.
     */
    String extractHost(String url) {
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                return new URL(url).getHost();
            } else if (url.contains(".")) {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolve an url to one using the actual active domain. The original domain may replaced
     * by a standby one, and recovery can do the work.
     *
     * @param url Original url
     * @return The actual url. If a backup domain used, the url's host will be replaced with valid domain,
     * otherwise, the original url will be returned.
     */
    public String resolveUrl(String url) {
        if (isNotReady()) {
            logDebug("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }

        String host = extractHost(url);
        if (host == null) {
            logDebug("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }

        CycleIndex index = findDomain(host);
        if (index != null) {
            DomainCycle cycle = cycles[index.cycleIndex];
            // Read before the restore, so the record removed below is the standby that was in use,
            // not the primary.
            DomainState redirect = cycle.currentDomain();
            // Check if the primary domain could be restored.
            if (cycle.tryRestorePrimary()) {
                recordStore.remove(redirect.domain);
                logDebug("[DomainRecovery] restore domain directly: %s(%s)\n", redirect.domain, url);
            }
            redirect = cycle.currentDomain();
            if (!redirect.domain.equals(host)) {
                int at = url.indexOf(host, Math.max(url.indexOf("://"), 0));
                String replacedUrl = url.substring(0, at) + redirect.domain + url.substring(at + host.length());
                logDebug("[DomainRecovery] lookup url '%s', and get '%s'\n", url, replacedUrl);
                return replacedUrl;
            }
        }

        // No domain to redirect, just return the original URL.
        return url;
    }

    /**
     * Domain recovery initialize.
     *
     * @param domains     Domains for every api. The first of one api is primary domain,
     *                    and other for standby.
     * @param checkApis   Url to check domain's availability, one for each domain group.
     * @param storePath   Path for storing temp config.
     * @param recoveryLsn A listener for domain switching.
     */
    public void init(final String domains[][], String checkApis[], String storePath,
                     DomainSwitchListener recoveryLsn) {
        listener = recoveryLsn;
        File temp = new File(storePath, "recovery_record.properties");
        FileUtils.prepare(temp);
        // recordStore must exist before the cycles are built, since a DomainCycle may save to it.
        recordStore = new RecordStore(temp.getAbsolutePath());

        // Load concreted domains group.
        cycles = new DomainCycle[domains.length];
        // Expired records are dropped here, so a group whose standby time has passed starts on its
        // primary.
        Map<String, Long> records = recordStore.loadValid();
        for (int i = 0; i < cycles.length; i++) {
            String[] names = domains[i];
            // Groups beyond the length of checkApis get no checkApi and return to the primary only
            // by time, in resolveUrl.
            String checkApi = checkApis.length > i ? checkApis[i] : null;
            cycles[i] = new DomainCycle(names, checkApi, records);
            // Cache all domains.
            for (int j = 0; j < names.length; j++) {
                domainIndex.put(names[j], new CycleIndex(i, j));
            }
        }
        LoggerFactory.logger.e("[DomainRecovery] domain registered: " + domainIndex);
    }

    /**
     * Report server error, like 4xx or 5xx.
     *
     * @param url Requested URL.
     * @param errorCode HTTP error code of response status. Like 404 or 500.
     */
    public void reportHttpError(final String url, final int errorCode) {
        reportFailure(url, errorCode, new Filter<Integer>() {
            @Override
            public boolean accept(Integer input) {
                // Every response is reported, so codes below 400 are discarded here.
                return input >= 400;
            }
        });
    }

    /**
     * Report server error that replies JSON. Only codes below -12 are counted.
     *
     * @param url Requested URL.
     * @param errorCode Valid registered API return value.
     */
    public void reportCustomError(final String url, final int errorCode) {
        reportFailure(url, errorCode, new Filter<Integer>() {
            @Override
            public boolean accept(Integer input) {
                // Only API return codes below -12 count; -12 and above are ignored.
                return input < -12;
            }
        });
    }

    /**
     * A group of domains with type, which are arranged with priority.
     */
    class DomainCycle {
        /**
         * usingIndex 0 is the primary; a restoreAt of Long.MAX_VALUE means no restore is pending.
         */
        private Runnable restoreTask;
        private final DomainState domains[];
        private final String checkApi;
        /**
         * Domain now using
         */
        int usingIndex = 0;
        /**
         * Time when domain use at: "usingIndex"
         */
        long restoreAt = Long.MAX_VALUE;
        /**
         * Restoring
         */
        boolean restoring = false;

        public DomainCycle(String domains[], String checkApi, Map<String, Long> records) {
            this.domains = new DomainState[domains.length];
            this.checkApi = checkApi;

            for (int j = 0; j < this.domains.length; j++) {
                String domain = domains[j];
                this.domains[j] = new DomainState(domain);
                // A record for the primary never changes the starting index; with several standby
                // records the last one listed wins.
                if (j == 0 || !records.containsKey(domain)) {
                    continue;
                }
                // A standby domain was in use when the record was saved.
                usingIndex = j;
                Long endOn = records.get(domain);
                if (endOn != null) {
                    restoreAt = endOn;
                    // Not negative for records from loadValid, which drops times already past.
                    long bkDuration = endOn - System.currentTimeMillis();
                    scheduleRestore(bkDuration);
                } else {
                    // Re-schedule the running standby domain.
                    restoreAt = System.currentTimeMillis() + 3600_000L;
                    scheduleRestore(3600_000L);
                    recordStore.save(domain, restoreAt);
                }
            }
        }

        /**
         * Goes back to the primary and drops any pending check.
         */
        private void cancelRestore() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        DomainState getDomain(int index) {
            return domains[index];
        }

        void scheduleRestore(long bkDuration) {
            // Without a checkApi, or while on the primary, no timer is set; such groups come back
            // only through tryRestorePrimary.
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                return;
            }

            logDebug("[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                    bkDuration, checkApi, usingIndex);

            // At most one pending check per group; a newer schedule replaces the older one.
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
            }
            restoreTask = new Runnable() {
                @Override
                public void run() {
                    final String oldDomain = currentDomain().domain;
                    logDebug("[DomainCycle] check primary domain use %s\n", checkApi);
                    RequestBuilder.get().setUrl(checkApi).setEncodeUrl(false)
                            .sendAsync(new ResultCallback<Response>() {
                                @Override
                                public void onResult(Result<Response> result) {
                                    // A successful check returns to the primary; a failed one
                                    // keeps the standby one more hour and schedules another check.
                                    if (result.isSuccess()) {
                                        recordStore.remove(oldDomain);
                                        cancelRestore();
                                        logDebug("[DomainCycle] restored '%s'->'%s' after check",
                                                oldDomain, currentDomain().domain);
                                    } else {
                                        // If failed, a new turn will be made.
                                        extendRestore();
                                    }
                                }
                            });
                }

                private void extendRestore() {
                    String keeping = currentDomain().domain;
                    restoreAt = System.currentTimeMillis() + 3600_000L;
                    recordStore.save(keeping, restoreAt);
                    logDebug("[DomainCycle] extend domain %s to %s\n", keeping, restoreAt);
                    scheduleRestore(3600_000L);
                }
            };
            handler.postDelayed(restoreTask, bkDuration);
        }

        /**
         * Switch to next available domain, and re-schedule a task to try again.
         */
        DomainState switchDomain() {
            DomainState oldDomain = domains[usingIndex];
            // The leaving domain's counter is cleared so it gets a full allowance if the group
            // comes back to it.
            oldDomain.reset();

            // Switching to the next one directly. The actual available check will
            // complete until this new will fail and be reported.
            // The next domain, may not does existed or is available.
            usingIndex++;
            // Wraps around: in a group of three, index 2 moves to 0. A one-domain group stays at
            // 0.
            usingIndex = usingIndex % domains.length;
            DomainState newDomain = domains[usingIndex];
            // Fixed 60 min duration before checking primary domain.
            restoreAt = System.currentTimeMillis() + 3600_000L;
            // 3,600,000 ms is one hour. The old domain's record is removed and the new one saved
            // with that deadline.
            recordStore.replace(oldDomain.domain, newDomain.domain, restoreAt);
            scheduleRestore(3600_000L);
            logDebug("[DomainRecovery] domain changed '%s' -> '%s'\n", oldDomain.domain, newDomain.domain);
            return newDomain;
        }

        DomainState currentDomain() {
            return domains[usingIndex];
        }

        boolean tryRestorePrimary() {
            // Only groups without a checkApi restore by elapsed time; the others wait for a
            // successful check.
            boolean directRestore = restoreAt < System.currentTimeMillis()
                    && TextUtils.isEmpty(checkApi);
            if (directRestore) {
                cancelRestore();
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }
    }

    /**
     * A domain index, i is index for domain group, and j is index for
     * domains in the group.
     */
    static class CycleIndex {
        int cycleIndex;
        int domainIndex;

        public CycleIndex(int cycleIndex, int domainIndex) {
            this.cycleIndex = cycleIndex;
            this.domainIndex = domainIndex;
        }

        @Override
        public String toString() {
            return "Index{" +
                    "i=" + cycleIndex +
                    ", j=" + domainIndex +
                    '}';
        }
    }

    /**
     * Failure counter for one domain; count resets only when the group switches away from it.
     */
    static class DomainState {
        final String domain;
        final int threshold;
        int count;

        DomainState(String domain) {
            this.domain = domain;
            threshold = 3;
            count = 0;
        }

        void markBroken() {
            count++;
            System.out.printf("Domain broken: %s, %d\n", domain, count);
        }

        boolean isBroken() {
            return count >= threshold;
        }

        void reset() {
            count = 0;
        }

        @Override
        public String toString() {
            return "[" + domain + "'" +
                    ", bkThreshold=" + threshold +
                    ", bkCount=" + count +
                    ']';
        }
    }

    /**
     * A class to bridging the records saved in the local files and its format.
     */
    class RecordStore {
        final private String path;
        Properties props;

        /**
         * props stays null when the file is missing at construction, and every method then does
         * nothing for this run.
         */
        public RecordStore(String path) {
            this.path = path;
            File file = new File(path);
            if (FileUtils.exists(file)) {
                props = PropertiesUtils.load(file);
            } else {
                props = null;
            }
        }

        private boolean isAvailable() {
            return props != null;
        }

        public void remove(Object key) {
            if (!isAvailable()) {
                return;
            }

            lock.lock();
            try {
                props.remove(key);
                PropertiesUtils.store(new File(path), props);
            } finally {
                lock.unlock();
            }
        }

        void save(String oldDomain, long bTime) {
            if (!isAvailable()) {
                return;
            }

            // Values are epoch milliseconds stored as decimal strings.
            props.put(oldDomain, String.valueOf(bTime));
            PropertiesUtils.store(new File(path), props);
        }

        void replace(String oldDomain, String newDomain, long bTime) {
            if (!isAvailable()) {
                return;
            }

            props.remove(oldDomain);
            props.put(newDomain, String.valueOf(bTime));
            PropertiesUtils.store(new File(path), props);
        }


        /**
         * Returns unexpired records only; expired ones are also deleted from the file, and
         * unparsable values are skipped.
         */
        public Map<String, Long> loadValid() {
            Map<String, Long> result = new ConcurrentHashMap<>();
            if (!isAvailable()) {
                return result;
            }

            lock.lock();
            try {
                Iterator<Object> iterator = new ArrayList<>(props.keySet()).iterator();
                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    String vString = (String) props.get(key);
                    if (vString == null) {
                        continue;
                    }
                    try {
                        long dTime = Long.parseLong(vString);
                        if (dTime < System.currentTimeMillis()) {
                            // Delete expired items.
                            remove(key);
                            continue;
                        }
                        result.put((String) key, dTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            } finally {
                lock.unlock();
            }
            return result;
        }
    }

    public interface DomainSwitchListener {
        /**
         * This method will be called when the current using domain has been switched.
         *
         * @param originalDomain Host of the broken domain.
         * @param newDomain      Now using domain.
         */
        void onDomainSwitched(String originalDomain, String newDomain);
    }
}
