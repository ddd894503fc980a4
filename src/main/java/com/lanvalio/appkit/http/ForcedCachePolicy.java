package com.lanvalio.appkit.http;

/**
 * Contains the expirations needed to set a cache on an http request.
 */
public class ForcedCachePolicy {
    /**
     * Both times are stored as given; nothing checks that softExpires falls before expires or that
     * either is positive.
     */
    final long expires;
    final long softExpires;

    /**
     * Creates a force cache policy from a soft and hard expiration time
     *
     * @param expires     the date at which the cache expires and can no longer be used
     * @param softTtl the date at which the current cached response is marked stale, making it
     *                    eligible for refresh from the server while continuing to deliver the
     *                    cached response.
     */
    public ForcedCachePolicy(long expires, long softTtl) {
        this.expires = expires;
        // The softTtl argument is kept as softExpires and read back through getSoftExpires().
        this.softExpires = softTtl;
    }

    /**
     * Gets the hard expiration time of the cache
     *
     * @return the date at which the cache expires and can no longer be used
     */
    public long getExpires() {
        return expires;
    }

    /**
     * Gets the soft expiration time of the cache
     *
     * @return the date at which the current cached response is marked stale, making it
     * eligible for refresh from the server while continuing to deliver the
     * cached response.
     */
    public long getSoftExpires() {
        return softExpires;
    }
}
