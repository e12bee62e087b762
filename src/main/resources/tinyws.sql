CREATE TABLE tinywscfg (name VARCHAR(64) NOT NULL PRIMARY KEY, value VARCHAR(255));
CREATE TABLE tinywsapp (name VARCHAR(64) NOT NULL PRIMARY KEY, value MEDIUMBLOB);
INSERT INTO tinywscfg (name, value) VALUES ('soapEndpoint', '');
INSERT INTO tinywscfg (name, value) VALUES ('mcastGroup',   '225.66.66.66');
INSERT INTO tinywscfg (name, value) VALUES ('mcastPort',    '6666');
INSERT INTO tinywscfg (name, value) VALUES ('mcastTtl',     '1');
INSERT INTO tinywscfg (name, value) VALUES ('mcastHelo',    '3000');
INSERT INTO tinywscfg (name, value) VALUES ('mcastTimeout', '9000');
