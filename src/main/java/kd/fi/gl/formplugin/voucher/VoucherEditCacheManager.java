/*
 * Wraps a page cache so that every key written through set is recorded in a JSON set stored under
 * its own cache key. releaseCache first drops a fixed list of voucher edit keys, including the
 * original-currency totals key, then every recorded key, then the record itself. Keys put straight
 * into the page cache elsewhere are removed only if they appear in that fixed list.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>凭证编辑缓存数据管理器</p>
 * <pre>
 * 凭证编辑缓存数据统一管理，方便释放数据。
 * </pre>
 */
@SdkDeprecated
public class VoucherEditCacheManager {

	/**
	 * 记录通过set方法写入的cacheKey，以便于“释放临时缓存”(releaseCache)方法释放数据。
	 */
	private static final String VOUCHER_EDIT_CACHEKEYS = "voucher_edit_cachekeys";

	/**
	 * 凭证编辑的临时缓存
	 */
	private final IPageCache cache;

	/**
	 * VoucherEditCacheManager需与IPageCache绑定使用。
	 * @param cache 使用IPageCache做缓存管理
	 */
	protected VoucherEditCacheManager(IPageCache cache) {
		this.cache = cache;
	}

	/**
	 * 获取记录在IPageCache中key的集合
	 * @return key集合
	 */
	private Set<String> getCacheKeys() {
		Set<String> cacheKeys;
		String cacheValue = this.cache.get(VOUCHER_EDIT_CACHEKEYS);
		// With no record yet, an empty set is written back at once, so even a read leaves the
		// record key in the cache.
		if (StringUtils.isBlank(cacheValue)) {
			cacheKeys = new HashSet<>();
			this.cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
		} else {
			cacheKeys = SerializationUtils.fromJsonString(cacheValue, Set.class);
		}
		return cacheKeys;
	}

	/**
	 * 设置记录在IPageCache中key的集合
	 * @param cacheKey 添加进key集合的key值
	 */
	private void addCacheKey(String cacheKey) {
		// Read-modify-write of the whole set; every call reserializes it.
		Set<String> cacheKeys = getCacheKeys();
		cacheKeys.add(cacheKey);
		this.cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
	}

	/**
	 * 在IPageCache中key的集合里，删除key值
	 * @param cacheKey 需要删除的key值
	 */
	private void removeCacheKey(String cacheKey) {
		Set<String> cacheKeys = getCacheKeys();
		cacheKeys.remove(cacheKey);
		this.cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
	}

	/**
	 * 释放凭证编辑缓存。
	 */
	protected void releaseCache() {
		removeCache();
		// getCacheKeys may write an empty record here; the removal below drops it again, so a
		// later set starts a fresh record.
		Set<String> cacheKeys = getCacheKeys();
		for (String cacheKey : cacheKeys) {
			cache.remove(cacheKey);
		}
		cache.remove(VOUCHER_EDIT_CACHEKEYS);
	}

	/**
	 * 移除凭证编辑界面的一些缓存数据。
	 */
	private void removeCache() {
		this.cache.remove("cashAcctCount");
		this.cache.remove("plAcctCount");
		this.cache.remove("adjustment");
		this.cache.remove("changefield");
		this.cache.remove("autosave");
		this.cache.remove("autosaveargs");
		this.cache.remove("local-bal-key");
		this.cache.remove("rateBizdate");
		this.cache.remove("updateRate");
		this.cache.remove("isReciprocal_cache");
		this.cache.remove("entry-field-key");
		this.cache.remove("presetmap");
		this.cache.remove("voucherControlState");
		this.cache.remove(VoucherCashFlowOriManager.CASH_FLOW_ORI_CACHE_KEY);
	}

	/**
	 * <p>移除缓存</p>
	 * @param cacheKey 凭证编辑界面用到的cache的key
	 */
	public void removeCache(String cacheKey) {
		// Unlike the private removeCache(), this also takes the key out of the record, so
		// releaseCache does not remove it again.
		this.cache.remove(cacheKey);
		removeCacheKey(cacheKey);
	}

	/**
	 * <p>获得缓存</p>
	 * @param cacheKey 凭证编辑界面用到的cache的key
	 * @return 缓存值
	 */
	public String get(String cacheKey) {
		return this.cache.get(cacheKey);
	}

	/**
	 * <p>更新缓存</p>
	 * @param cacheKey 需存入缓存的key
	 * @param cacheValue 需存入缓存的value
	 */
	public void set(String cacheKey, String cacheValue) {
		this.cache.put(cacheKey, cacheValue);
		addCacheKey(cacheKey);
	}
}
