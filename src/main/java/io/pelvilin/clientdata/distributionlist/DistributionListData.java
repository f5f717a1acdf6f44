/*
 * Creates and reads story distribution lists. Each list owns a recipient row of type
 * DISTRIBUTION_LIST and a set of member rows. create writes all of them while holding the
 * connection lock, and row reads the members back with a second query.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class DistributionListData extends Dao {

    public DistributionListData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * The member query runs while the outer result set is still open on the same connection; the
     * lock allows this because Java monitors are reentrant.
     */
    private DistributionListDbRecord row(ResultSet rs) throws SQLException {
        DistributionListKey key = new DistributionListKey(rs.getLong("id"));
        return new DistributionListDbRecord(key, bean.getRecipientData().findByKey(new RecipientKey(rs.getLong("recipient_id"))),
                rs.getString("name"), rs.getString("distribution_id"),
                DistributionListDbRecord.PrivacyMode.valueOf(rs.getString("privacy_mode")),
                list("SELECT recipient_id FROM distribution_member WHERE list_id = ? ORDER BY recipient_id",
                        m -> new RecipientKey(m.getLong(1)), key));
    }

    /** Creates the list with its own recipient and a new distribution id. */
    public DistributionListKey create(CreateDistributionListRequest r) {
        // Holding the lock across the recipient, list and member inserts keeps other statements
        // out between them; this is not a transaction, so a failure midway leaves the rows already
        // written.
        synchronized (bean.connection()) {
            RecipientKey recipient = bean.getRecipientData().create(RecipientRecord.Type.DISTRIBUTION_LIST, null);
            DistributionListKey key = new DistributionListKey(insert("INSERT INTO distribution_list "
                    + "(recipient_id, name, distribution_id, privacy_mode) VALUES (?, ?, ?, ?)",
                    recipient, r.name(), UUID.randomUUID().toString(), r.privacyMode()));
            for (RecipientKey member : r.recipients()) {
                update("INSERT OR IGNORE INTO distribution_member (list_id, recipient_id) VALUES (?, ?)", key, member);
            }
            return key;
        }
    }

    public DistributionListDbRecord findByKey(DistributionListKey key) {
        return one("SELECT * FROM distribution_list WHERE id = ?", this::row, key);
    }
}
