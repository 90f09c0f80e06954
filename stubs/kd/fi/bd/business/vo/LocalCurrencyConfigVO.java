// Stand-in for the base module's local-currency config: one enabled local currency (GrpLocalCurrency, ...) and, per book (entry bookentry), its currency, rate table and conversion method.
package kd.fi.bd.business.vo;

public class LocalCurrencyConfigVO {
    private final String number;

    public LocalCurrencyConfigVO(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    private String name;

    public LocalCurrencyConfigVO(String number, String name) {
        this(number);
        this.name = name;
    }

    public kd.bos.dataentity.entity.ILocaleString getName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    /** The currency of this local currency in a book; 0 when the book has none. */
    public long getCurrencyId(long orgId, long bookTypeId) {
        kd.bos.dataentity.entity.DynamicObject book = book(orgId, bookTypeId);
        return book == null ? 0L : book.getLong("currency");
    }

    /** The rate table a book converts to this local currency with; 0 when the book has none. */
    public long getExRateTableId(long orgId, long bookTypeId) {
        kd.bos.dataentity.entity.DynamicObject book = book(orgId, bookTypeId);
        return book == null ? 0L : book.getLong("exratetable");
    }

    /** How a book converts to this local currency; null when the book has none. */
    public kd.fi.bd.enums.ConversionMethod getConversionMethod(long orgId, long bookTypeId) {
        kd.bos.dataentity.entity.DynamicObject book = book(orgId, bookTypeId);
        return book == null || book.getString("conversionmethod") == null || book.getString("conversionmethod").isEmpty()
            ? null : kd.fi.bd.enums.ConversionMethod.valueOf(book.getString("conversionmethod"));
    }

    private kd.bos.dataentity.entity.DynamicObject book(long orgId, long bookTypeId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("number", "=", number)
            .and("bookentry.org", "=", orgId).and("bookentry.bookstype", "=", bookTypeId);
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bd_localcurrencyconfig",
            "bookentry.currency currency,bookentry.exratetable exratetable,bookentry.conversionmethod conversionmethod", filter.toArray());
    }
}
