-- MariaDB tables of the lock and licence check; loading this twice is harmless.
CREATE TABLE IF NOT EXISTS dict_globalparam (
    param_name VARCHAR(32) NOT NULL PRIMARY KEY,
    param_value VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS sys_user (
    login_name VARCHAR(64) NOT NULL PRIMARY KEY,
    password CHAR(32)
);

INSERT IGNORE INTO sys_user (login_name) VALUES ('devadmin');
