package com.cyderia.application.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.springframework.cache.Cache;
import org.springframework.cache.support.AbstractCacheManager;
import org.springframework.cache.support.AbstractValueAdaptingCache;
import org.springframework.stereotype.Component;

/**
 * The Spring caches of @Cacheable and the like, kept in the caches that
 * net.sf.ehcache.CacheManager.getInstance() holds (configured by ehcache.xml),
 * so that clearing one of those empties the Spring cache too.
 */
@Component("cacheManager")
public class EhcacheCacheManager extends AbstractCacheManager {

    @Override
    protected Collection<? extends Cache> loadCaches() {
        List<Cache> caches = new ArrayList<>();
        for (String name : CacheManager.getInstance().getCacheNames()) {
            caches.add(new EhcacheCache(CacheManager.getInstance().getEhcache(name)));
        }
        return caches;
    }

    @Override
    protected Cache getMissingCache(String name) {
        return new EhcacheCache(CacheManager.getInstance().addCacheIfAbsent(name));
    }

    static class EhcacheCache extends AbstractValueAdaptingCache {
        private final Ehcache cache;

        EhcacheCache(Ehcache cache) {
            super(true);
            this.cache = cache;
        }

        @Override
        public String getName() {
            return cache.getName();
        }

        @Override
        public Object getNativeCache() {
            return cache;
        }

        @Override
        protected Object lookup(Object key) {
            Element element = cache.get(key);
            return element == null ? null : element.getObjectValue();
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T get(Object key, Callable<T> valueLoader) {
            ValueWrapper value = get(key);
            if (value != null) {
                return (T) value.get();
            }
            try {
                T loaded = valueLoader.call();
                put(key, loaded);
                return loaded;
            } catch (Exception e) {
                throw new ValueRetrievalException(key, valueLoader, e);
            }
        }

        @Override
        public void put(Object key, Object value) {
            cache.put(new Element(key, toStoreValue(value)));
        }

        @Override
        public void evict(Object key) {
            cache.remove(key);
        }

        @Override
        public void clear() {
            cache.removeAll();
        }
    }
}
