-- Schema of the SDK's database (MariaDB), loaded fresh by stubs/services.sh.
DROP TABLE IF EXISTS key_value_store;
DROP TABLE IF EXISTS transaction_log;
DROP TABLE IF EXISTS block;
DROP TABLE IF EXISTS transaction;
DROP TABLE IF EXISTS action;

CREATE TABLE key_value_store (
    store_key VARCHAR(255) NOT NULL PRIMARY KEY,
    store_value LONGTEXT
);

CREATE TABLE transaction_log (
    transaction_id VARCHAR(128) NOT NULL PRIMARY KEY,
    transaction_status VARCHAR(32),
    user_id VARCHAR(64),
    org_id VARCHAR(64),
    item_type VARCHAR(64),
    item_id VARCHAR(64),
    item_content LONGTEXT,
    trace_no VARCHAR(64),
    err_msg TEXT,
    update_time DATETIME,
    callback_json LONGTEXT
);

CREATE TABLE block (
    block_hash VARCHAR(128) NOT NULL PRIMARY KEY,
    channel_name VARCHAR(64) NOT NULL,
    block_number BIGINT NOT NULL,
    previous_hash VARCHAR(128),
    data_hash VARCHAR(128),
    transaction_count INT NOT NULL,
    create_time DATETIME NOT NULL
);

CREATE TABLE transaction (
    transaction_id VARCHAR(128) NOT NULL PRIMARY KEY,
    channel_name VARCHAR(64) NOT NULL,
    block_hash VARCHAR(128) NOT NULL,
    block_number BIGINT NOT NULL,
    transaction_type VARCHAR(32),
    validation_code INT,
    creator_msp_id VARCHAR(64),
    create_time DATETIME NOT NULL
);

CREATE TABLE action (
    id VARCHAR(160) NOT NULL PRIMARY KEY,
    transaction_id VARCHAR(128) NOT NULL,
    chaincode_name VARCHAR(64),
    chaincode_version VARCHAR(32),
    status INT,
    payload LONGTEXT
);
