/*
 * Wraps one imported voucher's raw data map and exposes its org, book type, book, dates, period,
 * source system and entries as typed fields. The constructor reads these fields from nested maps,
 * falling back to "" or 0L when a block is missing. The id setters (org, book type, book, base
 * currency, period) and setBookTypeNumber also write their value back into the same map, so the
 * map and the fields stay in step. The other setters change only the field. The map is the
 * caller's own instance, so every write, including the "inited" flag, is visible to anyone else
 * holding it.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.format.DateFormatter;

public class VoucherImportInfo {

    /**
     * 机构编码
     */
    private String orgNumber;
    private long orgId;

    /**
     * 账簿类型编码
     */
    private String bookTypeNumber;
    private long bookTypeId;

    /**
     * 账簿id
     */
	private long bookId;
	
	/**
	 * 账务日期
	 */
	private Date bookedDate;
	
	/**
	 * 业务日期
	 */
	private Date bizDate;
	
    /**
     * 会计期间编码
     */
	private String periodNumber;
	private long periodId;
	
	/**
     * 基准币别
     */
	private long baseCurrencyId;
	
	private VoucherImportBookInfo bookInfo;
	private VoucherImportPeriodInfo periodInfo;

	/**
	 * 账表ID
	 */
	private long accountTableId;

    /**
     * 来源系统类型编码
     */
    private String sourceSystemTypeNumber;

    /**
     * Built once in the constructor from the "entries" list, or from an empty list when that key
     * is absent.
     */
    private final VoucherImportEntryInfoCollection voucherImportEntryInfoCollection;

	/**
	 * The constructor stores the caller's map reference as is, so the map is shared: several
	 * setters and setInited mutate it in place.
	 */
	private final Map<String, Object> sourceDataInfoMap;
	
	/**
	 * Each nested block ("org", "booktype", "book", "period", "sourcesystem") may be missing, and
	 * a missing block leaves its numbers as "" and its ids as 0L. Values that are present are cast
	 * directly, so an "id" must be a Long.
	 */
	public VoucherImportInfo(Map<String, Object> sourceDataInfoMap) {
        @SuppressWarnings("unchecked")
		Map<String, Object> orgInfoMap = (Map<String, Object>)sourceDataInfoMap.get("org");
        orgNumber = orgInfoMap != null ? (String)orgInfoMap.getOrDefault("number", "") : "";
		orgId = orgInfoMap != null ? ((Long)orgInfoMap.getOrDefault("id", 0L)): 0L;
		
		// A "booktype" map is used as is, and other text is the book type's number. A null or empty
		// string gives no map, so bookTypeNumber becomes "" and bookTypeId becomes 0L.
		Map<String, Object> bookTypeInfoMap = (sourceDataInfoMap.get("booktype") instanceof Map) ? (Map<String, Object>)sourceDataInfoMap.get("booktype") : StringUtils.isEmpty((String)sourceDataInfoMap.get("booktype")) ? null : Collections.singletonMap("number", sourceDataInfoMap.get("booktype"));
        bookTypeNumber = bookTypeInfoMap != null ? (String)bookTypeInfoMap.getOrDefault("number", "") : "";
        bookTypeId = bookTypeInfoMap != null ? ((Long)bookTypeInfoMap.getOrDefault("id", 0L)): 0L;
        
		Map<String, Object> bookInfoMap = (Map<String, Object>)sourceDataInfoMap.get("book");
	    bookId = bookInfoMap != null ? ((Long)bookInfoMap.getOrDefault("id", 0L)): 0L;
        
		Object bookDateInfo = sourceDataInfoMap.get("bookeddate");
		// Timestamp extends Date, so it is stored directly, and a string is parsed as
		// year-month-day. Any other type, including a java.util.Date that is not a Timestamp,
		// leaves the field null.
		if (bookDateInfo instanceof Timestamp) {
			this.bookedDate = (Date) bookDateInfo;
		} else if (bookDateInfo instanceof String) {
			this.bookedDate = DateFormatter.yearMonthDayParse((String) bookDateInfo);
		}
		
		Object bizDateInfo = sourceDataInfoMap.get("bizdate");
		if (bizDateInfo instanceof Timestamp) {
			this.bizDate = (Date) bizDateInfo;
		} else if (bizDateInfo instanceof String) {
			this.bizDate = DateFormatter.yearMonthDayParse((String) bizDateInfo);
		}
        
        @SuppressWarnings("unchecked")
        Map<String, Object> periodInfoMap = (Map<String, Object>)sourceDataInfoMap.get("period");
        // Even without a "period" block, periodInfo is a non-null object with id 0 and null dates.
        // getPeriodInfo can therefore only return null after setPeriodInfo(null).
        if (periodInfoMap == null) {
        	periodNumber = "";
        	periodInfo = new VoucherImportPeriodInfo(0L, 0L, "", null, null);
        } else {
	        periodNumber = (String)periodInfoMap.getOrDefault("number", "");
	        periodInfo = new VoucherImportPeriodInfo((Long)periodInfoMap.getOrDefault("id",0L), 
	        		(Long)periodInfoMap.getOrDefault("periodtype",0L), 
	        		(String)periodInfoMap.getOrDefault("number",""),
	        		(Date)periodInfoMap.get("begindate"), 
	        		(Date)periodInfoMap.get("enddate"));
        }

        @SuppressWarnings("unchecked")
        Map<String, String> sourceSystemMap = (Map<String, String>)sourceDataInfoMap.getOrDefault("sourcesystem", Collections.emptyMap());
        sourceSystemTypeNumber = sourceSystemMap.getOrDefault("number", "");

        voucherImportEntryInfoCollection = new VoucherImportEntryInfoCollection((List<Map<String, Object>>)sourceDataInfoMap.getOrDefault("entries", new ArrayList<>()));
        this.sourceDataInfoMap = sourceDataInfoMap;
	}
	
	public int getExcelRowNum() {
        // toString then parseInt accepts either an Integer or a numeric string; a missing "rowNum"
        // gives 0.
        return Integer.parseInt(sourceDataInfoMap.getOrDefault("rowNum", 0).toString());
	}

	@SuppressWarnings("unchecked")
	protected String getOrgNumber() {
		return orgNumber;
	}
	
	/**
	 * Changes only the field; the "org" map in the shared data keeps its old number.
	 */
	protected void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	@SuppressWarnings("unchecked")
	protected String getBookTypeNumber() {
		return bookTypeNumber;
	}
	
	protected void setBookTypeNumber(String bookTypeNumber) {
		putBookTypeInfo("number", bookTypeNumber);
		this.bookTypeNumber = bookTypeNumber;
	}

	/**
	 * Puts one value into the "booktype" block. If "booktype" is not a map (for example a string),
	 * it is replaced by a new map that holds the book type number read so far and this value.
	 */
	@SuppressWarnings("unchecked")
	private void putBookTypeInfo(String key, Object value) {
		Map<String, Object> bookTypeInfoMap = getSourceDataInfoMap().get("booktype") instanceof Map ? (Map<String, Object>)getSourceDataInfoMap().get("booktype") : new HashMap<>(Collections.singletonMap("number", bookTypeNumber));
		bookTypeInfoMap.put(key, value);
		getSourceDataInfoMap().put("booktype", bookTypeInfoMap);
	}
	
	public Date getBookedDate() {
		return bookedDate;
	}

	protected void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}

	protected Date getBizDate() {
		return bizDate;
	}

	protected void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	protected String getPeriodNumber() {
		return periodNumber;
	}
	
	/**
	 * Changes only the field; the "period" map and periodInfo keep their number.
	 */
	protected void setPeriodNumber(String periodNumber) {
		this.periodNumber = periodNumber;
	}

    public String getSourceSystemTypeNumber() {
        return sourceSystemTypeNumber;
    }

	@SuppressWarnings("unchecked")
	public Map<String, Object> getSourceDataInfoMap() {
		return sourceDataInfoMap;
	}

	public long getOrgId() {
		return orgId;
	}
	
	protected void setOrgId(long orgId) {
		// Creates the "org" map when it is absent. For example, setOrgId(100) on data without
		// "org" leaves the data with "org" -> {id=100}.
		Map<String, Object> orgInfoMap = (Map<String, Object>)getSourceDataInfoMap().getOrDefault("org", new HashMap<>(1));
		orgInfoMap.put("id", orgId);
		getSourceDataInfoMap().put("org",orgInfoMap);
		this.orgId = orgId;
	}
	
	public long getBookTypeId() {
		return bookTypeId;
	}

	protected void setBookTypeId(long bookTypeId) {
		putBookTypeInfo("id", bookTypeId);
		this.bookTypeId = bookTypeId;
	}

	protected VoucherImportBookInfo getBookInfo() {
		return bookInfo;
	}

	protected void setBookInfo(VoucherImportBookInfo bookInfo) {
		// Book id and base currency id come from the book info and are written to the "book" and
		// "localcur" maps before the field is assigned. A null book info sets both to 0.
		this.setBookId(bookInfo != null ? bookInfo.getId() : 0L);
		this.setBaseCurrencyId(bookInfo != null ? bookInfo.getBaseCurrencyId() : 0L);
		this.bookInfo = bookInfo;
	}
	
	protected long getBookId() {
		return bookId;
	}

	@SuppressWarnings("unchecked")
	protected void setBookId(long bookId) {
		Map<String, Object> bookInfoMap = (Map<String, Object>)getSourceDataInfoMap().getOrDefault("book", new HashMap<>(1));
		bookInfoMap.put("id", bookId);
		getSourceDataInfoMap().put("book", bookInfoMap);
		this.bookId = bookId;
	}
	
	protected long getBaseCurrencyId() {
		return baseCurrencyId;
	}

    protected String getBaseCurrcncyNumber() {
		// Returns "" until setBookInfo has supplied a book info, because the constructor never
		// sets bookInfo.
		return getBookInfo() == null ? "" : getBookInfo().getBaseCurrencyNumber();
	}
	
	@SuppressWarnings("unchecked")
	protected void setBaseCurrencyId(long baseCurrencyId) {
		// The base currency id is stored under the "localcur" key, not under a key named after the
		// field.
		Map<String, Object> localCurrencyInfoMap = (Map<String, Object>)getSourceDataInfoMap().getOrDefault("localcur", new HashMap<>(1));
		localCurrencyInfoMap.put("id", baseCurrencyId);
		getSourceDataInfoMap().put("localcur", localCurrencyInfoMap);
		this.baseCurrencyId = baseCurrencyId;
	}

	@SuppressWarnings("unchecked")
	protected void setPeriodInfo(VoucherImportPeriodInfo periodInfo) {
		// A null period info zeroes the id and period type and nulls both dates, but keeps any
		// "number" already in the map. periodNumber is left unchanged in both branches.
		Map<String, Object> periodInfoMap = (Map<String, Object>)getSourceDataInfoMap().getOrDefault("period", new HashMap<>(3));
		if (periodInfo == null) {
			periodId = 0;
			periodInfoMap.put("id", 0L);
		    periodInfoMap.put("periodtype", 0L);
			periodInfoMap.put("begindate", null);
			periodInfoMap.put("enddate", null);
		} else {
		    // This is the only place periodId is assigned, so getPeriodId returns 0 until this
		    // setter runs.
		    periodId = periodInfo.getId();
		    periodInfoMap.put("id", periodInfo.getId());
		    periodInfoMap.put("periodtype", periodInfo.getPeriodTypeId());
			periodInfoMap.put("begindate", periodInfo.getBeginDate());
			periodInfoMap.put("enddate", periodInfo.getEndDate());
		}
		getSourceDataInfoMap().put("period", periodInfoMap);
		this.periodInfo = periodInfo;
	}

    protected VoucherImportPeriodInfo getPeriodInfo() {
		return periodInfo;
	}

    protected long getPeriodId() {
		return periodId;
	}
	
	protected long getPeriodTypeId() {
		// The period type comes from the book info, not from periodInfo, and is 0 while no book
		// info is set.
		return getBookInfo() == null ? 0l : getBookInfo().getPeriodTypeId();
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	protected void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public VoucherImportEntryInfoCollection getVoucherImportEntryInfoCollection() {
		return voucherImportEntryInfoCollection;
	}

	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> getEntryInfoMapList() {
		// Returns the live list from the shared map, or null when "entries" was absent, because
		// the constructor's empty-list fallback was never stored in the map.
		return (List<Map<String, Object>>)getSourceDataInfoMap().get("entries");
	}
	
	protected void setInited() {
		// The flag lives in the shared map, so it carries over to any other wrapper built on the
		// same map; isInited reads false until this is called.
		this.sourceDataInfoMap.put("inited", Boolean.TRUE);
	}
	
	protected Boolean isInited() {
		return (Boolean)this.sourceDataInfoMap.getOrDefault("inited", Boolean.FALSE);
	}
}
