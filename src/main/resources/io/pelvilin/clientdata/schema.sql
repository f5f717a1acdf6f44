CREATE TABLE IF NOT EXISTS kv (store TEXT NOT NULL, key TEXT NOT NULL, value BLOB, PRIMARY KEY (store, key));
CREATE TABLE IF NOT EXISTS protocol (store TEXT NOT NULL, key TEXT NOT NULL, value BLOB, PRIMARY KEY (store, key));
CREATE TABLE IF NOT EXISTS identity (address TEXT PRIMARY KEY, identity_key BLOB NOT NULL, timestamp INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS recipient (id INTEGER PRIMARY KEY, type TEXT NOT NULL, storage_id BLOB, blocked INTEGER NOT NULL DEFAULT 0,
    expire_timer INTEGER NOT NULL DEFAULT 0, expire_timer_version INTEGER NOT NULL DEFAULT 1, mute_until INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, recipient_id INTEGER NOT NULL UNIQUE, aci TEXT UNIQUE, pni TEXT UNIQUE, e164 TEXT,
    profile_key BLOB, given_name TEXT, family_name TEXT, about TEXT, about_emoji TEXT,
    sealed_sender_mode TEXT NOT NULL DEFAULT 'UNKNOWN', hidden INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS channel (id INTEGER PRIMARY KEY, recipient_id INTEGER NOT NULL UNIQUE, last_read INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS group_v2 (id INTEGER PRIMARY KEY, recipient_id INTEGER NOT NULL UNIQUE, master_key BLOB NOT NULL UNIQUE,
    group_id BLOB NOT NULL UNIQUE, distribution_id TEXT NOT NULL, title TEXT, description TEXT, avatar_path TEXT,
    revision INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS membership (group_id INTEGER NOT NULL, user_id INTEGER NOT NULL, admin INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (group_id, user_id));
CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY, sender_id INTEGER, receiver_id INTEGER NOT NULL, body TEXT, body_ranges TEXT,
    date_sent INTEGER NOT NULL, date_received INTEGER NOT NULL DEFAULT 0, receipt_type INTEGER NOT NULL DEFAULT 0,
    receipt_timestamp INTEGER NOT NULL DEFAULT 0, expires_in INTEGER NOT NULL DEFAULT 0, expire_started INTEGER NOT NULL DEFAULT 0,
    story_type TEXT NOT NULL DEFAULT 'NONE', info_message TEXT, read INTEGER NOT NULL DEFAULT 0, view_once INTEGER NOT NULL DEFAULT 0,
    flags INTEGER NOT NULL DEFAULT 0, original_id INTEGER, deleted INTEGER NOT NULL DEFAULT 0);
CREATE INDEX IF NOT EXISTS message_receiver ON message (receiver_id, date_sent);
CREATE INDEX IF NOT EXISTS message_sender ON message (sender_id, date_sent);
CREATE TABLE IF NOT EXISTS attachment (id INTEGER PRIMARY KEY, message_id INTEGER NOT NULL, content_type TEXT, file_name TEXT,
    size INTEGER NOT NULL DEFAULT 0, encrypted_size INTEGER NOT NULL DEFAULT 0, path TEXT, cdn_number INTEGER NOT NULL DEFAULT 0,
    remote_id TEXT, remote_key BLOB, digest BLOB);
CREATE TABLE IF NOT EXISTS receipt (id INTEGER PRIMARY KEY, message_id INTEGER NOT NULL, recipient_id INTEGER NOT NULL,
    type INTEGER NOT NULL, timestamp INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS reaction (id INTEGER PRIMARY KEY, message_id INTEGER NOT NULL, author_id INTEGER NOT NULL, emoji TEXT NOT NULL,
    timestamp INTEGER NOT NULL, UNIQUE (message_id, author_id));
CREATE TABLE IF NOT EXISTS quote (id INTEGER PRIMARY KEY, message_id INTEGER NOT NULL, quoted_message_id INTEGER, text TEXT,
    body_ranges TEXT, type TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS draft (channel_id INTEGER PRIMARY KEY, body TEXT, timestamp INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS canvas (id INTEGER PRIMARY KEY, channel_id INTEGER NOT NULL, identifier TEXT NOT NULL, author_id INTEGER,
    editor_id INTEGER, body TEXT, body_ranges TEXT, version INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS calls (id INTEGER PRIMARY KEY, call_id INTEGER NOT NULL, conversation_id INTEGER NOT NULL, self_id INTEGER,
    type TEXT NOT NULL, state TEXT NOT NULL, direction TEXT NOT NULL, timestamp INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS distribution_list (id INTEGER PRIMARY KEY, recipient_id INTEGER NOT NULL UNIQUE, name TEXT,
    distribution_id TEXT NOT NULL, privacy_mode TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS distribution_member (list_id INTEGER NOT NULL, recipient_id INTEGER NOT NULL, PRIMARY KEY (list_id, recipient_id));
CREATE TABLE IF NOT EXISTS sticker_pack (id INTEGER PRIMARY KEY, pack_id TEXT NOT NULL UNIQUE, pack_key TEXT, title TEXT, author TEXT);
CREATE TABLE IF NOT EXISTS sticker (id INTEGER PRIMARY KEY, pack_id INTEGER NOT NULL, sticker_id INTEGER NOT NULL, emoji TEXT, path TEXT);
