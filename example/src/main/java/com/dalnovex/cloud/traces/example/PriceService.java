package com.dalnovex.cloud.traces.example;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * A price per item in the cache "prices": a read that misses makes up a price from the time.
 */
@Service
public class PriceService {

    /**
     * A miss computes a price from the clock; later reads of the same item return the cached one
     * until put or evicted.
     */
    @Cacheable("prices")
    public String read(String item) {
        return item + " at " + System.currentTimeMillis();
    }

    /**
     * key="#item" keeps the price out of the key, so update replaces what read caches.
     */
    @CachePut(value = "prices", key = "#item")
    public String update(String item, String price) {
        return item + " at " + price;
    }

    @CacheEvict("prices")
    public void evict(String item) {
    }
}
