-- Tables for server mode on MariaDB: the logins and private shelves DBUserConfiguration reads
-- (shelf.userconfigclass=org.sybelix.shelfserver.DBUserConfiguration) and the InstantBook audit
-- log DatabaseAuditLogger writes. Connection settings: shelf.db.url, shelf.db.user,
-- shelf.db.password in shelfserver.properties.
-- Load with: mariadb -u USER -p DATABASE < src/main/sql/schema.sql
-- users compares exactly (binary, no padding), so a login must match name and password in case
-- and trailing spaces.

CREATE TABLE IF NOT EXISTS users (
    username VARCHAR(64) NOT NULL PRIMARY KEY,
    password VARCHAR(255) NOT NULL,
    directory VARCHAR(1024) NOT NULL
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_nopad_bin;

CREATE TABLE IF NOT EXISTS instant_accesslog (
    access_date DATETIME NOT NULL,
    action VARCHAR(32) NOT NULL,
    username VARCHAR(64),
    remote_address VARCHAR(64),
    url TEXT
) DEFAULT CHARSET=utf8mb4;
