/*
 * Opens the client's one SQLite database under a storage root. It applies the connection settings
 * and the bundled schema script, and it owns one instance of each data class. All data classes
 * share this single Connection, and every SQL helper synchronizes on it, so the connection object
 * is the lock for the whole store. The data classes are built in field initializers, which run
 * before the constructor body opens the connection, so they must not use the connection while
 * being constructed. The getters hand out these shared instances and never make new ones.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.distributionlist.DistributionListData;
import io.pelvilin.clientdata.draft.DraftData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.keys.IdentityData;
import io.pelvilin.clientdata.keys.ProtocolData;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.clientdata.keyvalue.PreferenceValues;
import io.pelvilin.clientdata.keyvalue.StorageValues;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.search.SearchMessageData;
import io.pelvilin.clientdata.sticker.StickerData;
import io.pelvilin.clientdata.sticker.StickerPackData;
import io.pelvilin.clientdata.user.UserCache;
import io.pelvilin.clientdata.user.UserData;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/** The client store: one SQLite file, equation.db, under the storage root; schema.sql is applied at start. */
public class SqliteStorageBean {

    private static final Logger LOG = Logger.getLogger(SqliteStorageBean.class.getName());

    /**
     * Directory holding equation.db, as given to the constructor.
     */
    private final Path root;
    /**
     * The single connection for the whole store, assigned once in the constructor.
     */
    private final Connection connection;
    /**
     * Every data class receives this bean; connection is still null while these initializers run.
     */
    private final UserData userData = new UserData(this);
    private final UserCache userCache = new UserCache(this);
    private final RecipientData recipientData = new RecipientData(this);
    private final MessageData messageData = new MessageData(this);
    private final GroupData groupData = new GroupData(this);
    private final ChannelData channelData = new ChannelData(this);
    private final CallData callData = new CallData(this);
    private final BadgeData badgeData = new BadgeData(this);
    private final DraftData draftData = new DraftData(this);
    private final CanvasData canvasData = new CanvasData(this);
    private final QuoteData quoteData = new QuoteData(this);
    private final DistributionListData distributionListData = new DistributionListData(this);
    private final StickerPackData stickerPackData = new StickerPackData(this);
    private final StickerData stickerData = new StickerData(this);
    private final ReactionData reactionData = new ReactionData(this);
    private final AttachmentData attachmentData = new AttachmentData(this);
    private final ReceiptData receiptData = new ReceiptData(this);
    private final SearchMessageData searchMessageData = new SearchMessageData(this);
    private final IdentityData identityData = new IdentityData(this);
    private final ProtocolData protocolData = new ProtocolData(this);
    private final AccountValues account = new AccountValues(this);
    private final PreferenceValues preference = new PreferenceValues(this);
    private final StorageValues storage = new StorageValues(this);

    /** Root from the system property wave.storage.root, else ~/.equation. */
    public SqliteStorageBean() {
        // wave.storage.root wins when set; otherwise the root is the user.home property followed
        // by /.equation.
        this(Path.of(System.getProperty("wave.storage.root", System.getProperty("user.home") + "/.equation")));
    }

    public SqliteStorageBean(Path root) {
        this.root = root;
        try {
            // Also creates missing parent directories, and does nothing if the directory already
            // exists.
            Files.createDirectories(root);
            // The SQLite JDBC URL names the database file inside the root.
            connection = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("equation.db"));
            // The resource name is resolved relative to this class's package.
            try (InputStream in = SqliteStorageBean.class.getResourceAsStream("schema.sql")) {
                // Runs before the schema: busy_timeout makes a locked database wait up to 5000 ms
                // instead of failing at once, and WAL journal mode lets reads proceed during a
                // write.
                executeScript("PRAGMA busy_timeout = 5000; PRAGMA journal_mode = WAL;");
                executeScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | SQLException e) {
            // IO and SQL failures both become one unchecked exception that names the root.
            throw new IllegalStateException("Cannot open the store under " + root, e);
        }
        LOG.info("Store opened at " + root);
    }

    /** Runs SQL statements separated by ';' (no ';' inside a statement). */
    public void executeScript(String script) throws SQLException {
        // Locks the shared connection so no data class statement runs between the pieces of the
        // script.
        synchronized (connection) {
            try (Statement st = connection.createStatement()) {
                // The text is cut at every ';' and blank pieces, such as the text after a final
                // ';', are skipped, so "A; B;" runs A and then B.
                for (String sql : script.split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        }
    }

    /**
     * Callers that need several statements to run together synchronize on this object, as the data
     * classes do.
     */
    public Connection connection() {
        return connection;
    }

    public Path getStorageRoot() {
        return root;
    }

    public UserData getUserData() {
        return userData;
    }

    public UserCache getUserCache() {
        return userCache;
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public CallData getCallData() {
        return callData;
    }

    public BadgeData getBadgeData() {
        return badgeData;
    }

    public DraftData getDraftData() {
        return draftData;
    }

    public CanvasData getCanvasData() {
        return canvasData;
    }

    public QuoteData getQuoteData() {
        return quoteData;
    }

    public DistributionListData getDistributionListData() {
        return distributionListData;
    }

    public StickerPackData getStickerPackData() {
        return stickerPackData;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    public ReactionData getReactionData() {
        return reactionData;
    }

    public AttachmentData getAttachmentData() {
        return attachmentData;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }

    public SearchMessageData getSearchMessageData() {
        return searchMessageData;
    }

    public IdentityData getIdentityData() {
        return identityData;
    }

    public ProtocolData getProtocolData() {
        return protocolData;
    }

    public AccountValues account() {
        return account;
    }

    public PreferenceValues preference() {
        return preference;
    }

    public StorageValues storage() {
        return storage;
    }
}
