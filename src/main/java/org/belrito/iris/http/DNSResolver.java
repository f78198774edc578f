package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.util.Utils;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;

/**
 * Helper class that resolves DNS for fetching the server URL
 *
 */
public class DNSResolver {

	private static Timer timer;

	private static TimerTask timerTask;

	private static final String TAG = DNSResolver.class.getName();

	/**
	 * Null means nothing has been resolved yet, so getURL and getNextURL start a lookup.
	 */
	private static String url;

	private static ConfigDetailsBean configDetailsBean;

	/**
	 * Position in srvRecords of the record that url was built from.
	 */
	private static int index;

	/**
	 * Sorted by ascending priority, so index 0 is the preferred server.
	 */
	private static SRVRecord[] srvRecords;

    /**
     * Seconds to use when a record reports a TTL of 0.
     */
    private static final long DEFAULT_TTL = 120l;

	/**
	 * With three records, successive calls return the URLs for index 0, 1, 2, 2, … because the
	 * first call only resolves and the cursor stops at the last record.
	 */
	public static String getNextURL() {
		synchronized (TAG) {
			if (null == url) {
				resolveDNS();
			} else if (hasNext()) {
				// The index advances before it is read, so this returns the entry after the
				// current one, unless the current one is the last.
				index++;
			}
			if (null != srvRecords && srvRecords.length > 0) {
				srvRecordToURL(srvRecords[index]);
				// Each call restarts the refresh timer from the current record's TTL.
				resetTTLTimer(srvRecords[index].getTTL());
			}
			return url;
		}
	}

	private static void srvRecordToURL(SRVRecord srvRecord) {
		try {
			// Passing true drops the trailing root dot, so the name can be used as a URL host.
			String url = srvRecords[index].getTarget().toString(true);
			DNSResolver.url = "https://" + url + ":"
					+ srvRecords[index].getPort();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * This also drops the configuration, so setConfigDetailsBean is needed again before the next
	 * resolution.
	 */
	public static void clear() {
		stop();
		url = null;
		index = 0;
		configDetailsBean  = null;
		srvRecords = null;
	}

	public static String getURL() {
		if (null == url) {
			resolveDNS();
		}
		return url;
	}

	public static void stop() {
		try {
			if (null != timer) {
				timer.cancel();
				timer = null;
			}
			if (null != timerTask) {
				timerTask.cancel();
				timerTask = null;
			}
		} catch (Exception exception) {
			Log.e(TAG, exception.getMessage(), exception);
		}
	}

	public static boolean hasNext() {
		boolean hasNext = false;
		if (null != srvRecords && index < srvRecords.length - 1) {
			hasNext = true;
		}
		return hasNext;
	}

	/**
	 * TTL arrives in seconds. For example, 300 becomes 300000 ms, used both as the first delay and
	 * as the period.
	 */
	private static void resetTTLTimer(long ttl) {
		if(ttl==0l){
            ttl = DEFAULT_TTL;
        }
        // Cancels any earlier timer, so only one refresh schedule runs at a time.
        stop();
		ttl = ttl * 1000l;
		timer = new Timer();
        Log.d(TAG,"Resetting TTL to "+ttl);
		timer.scheduleAtFixedRate(new DNSTimerTask(), ttl, ttl);
	}

    public static void setConfigDetailsBean(ConfigDetailsBean configDetailsBean) {
        DNSResolver.configDetailsBean = configDetailsBean;
    }

    public static void printDNSRecords(){
		for(SRVRecord record :srvRecords){
            Log.d(TAG,record.getTarget()+":"+record.getPriority());
            }

	}
	public static void resolveDNS() {
		String domainName = configDetailsBean.getDomainName();
		String protocol  = "https://";
		try {

			String method = configDetailsBean.getDomainDNSMethod();
			int port = configDetailsBean.getDomainPort();
			// Only the "SRV" method, in any case, with a non-empty domain, triggers a lookup.
			if (!TextUtils.isEmpty(domainName) && null != method && "SRV".equalsIgnoreCase(method)) {
				String serviceType = configDetailsBean.getServiceType();
				if(TextUtils.isEmpty(serviceType)){
					serviceType="http-client";
				}
				SimpleResolver simpleResolver = new SimpleResolver();
				// With the default service type this gives "_http-client._tcp.<domain>".
				String qualifiedName = "_"+serviceType+"._tcp."+domainName;
				Log.d(TAG,"Resolving DNS Using "+qualifiedName);
				Lookup lookup = new Lookup(qualifiedName,org.xbill.DNS.Type.SRV);
				lookup.setResolver(simpleResolver);
				Record[] records = lookup.run();
				// Lookup.run returns null when the query yields no answer, so the previous records
				// and URL stay in place.
				if (null != records) {
					synchronized (TAG) {
						Utils.UtilTypeCast<Record, SRVRecord> typcastHelper = new Utils.UtilTypeCast<Record, SRVRecord>(records);
						srvRecords = typcastHelper.getTestArray(SRVRecord.class);
						if(null != srvRecords){
							// Arrays.sort is stable, so records of equal priority keep their
							// answer order. For example, priorities 10, 0, 5 become 0, 5, 10.
							Arrays.sort(srvRecords, new Comparator<SRVRecord>() {

								@Override
								public int compare(SRVRecord lhs, SRVRecord rhs) {
									return lhs.getPriority() == rhs.getPriority() ? 0
											: lhs.getPriority() < rhs
													.getPriority() ? -1 : 1;

								}
							});
						}
						// A timed refresh also lands here, which returns the client to the
						// highest-priority server.
						index = 0;
						srvRecordToURL(srvRecords[index]);

					}
				}else {
					Log.d(TAG, "DNS records are null. Domain Name :"+domainName+" Method Name : "+method);
				}
			}
			else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(protocol);
                stringBuilder.append(domainName);
                if(port>0){
                    stringBuilder.append(":");
                    stringBuilder.append(port);
                }
                DNSResolver.url = stringBuilder.toString();
            }
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}

	/**
	 * Runs on the Timer's thread and repeats the lookup, but does not reschedule the timer.
	 */
	static class DNSTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.d(TAG,"Refreshing DNS Records due to TTL : "+new Date());
			resolveDNS();
		}

	}

}
