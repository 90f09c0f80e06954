/*
 * Immutable holder for a contact record's id, organization, book type, account and that account's
 * table, as ReciprocalUtils.queryRecordsById builds it from one query row.
 */
package kd.fi.gl.reciprocal;

/**
 * 往来记录(gl_acccurrent)的组织、账簿类型、科目及科目所属科目表
 */
public class ReciprocalRecord {

    private final Long id;

    private final Long org;

    private final Long bookType;

    private final Long account;

    private final Long accountTable;

    /**
     * No argument is checked; the boxed Long fields keep whatever the caller passes.
     */
    public ReciprocalRecord(Long id, Long org, Long bookType, Long account, Long accountTable) {
        this.id = id;
        this.org = org;
        this.bookType = bookType;
        this.account = account;
        this.accountTable = accountTable;
    }

    public Long getId() {
        return id;
    }

    public Long getOrg() {
        return org;
    }

    public Long getBookType() {
        return bookType;
    }

    public Long getAccount() {
        return account;
    }

    public Long getAccountTable() {
        return accountTable;
    }
}
