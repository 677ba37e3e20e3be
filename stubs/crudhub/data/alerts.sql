-- The tables of the sample module "alerts" (model metadata 7c3e9b10-...-000000000001) in the
-- gateway's database, as crudhub would have made them, so that an ETL import has a destination.
CREATE SEQUENCE IF NOT EXISTS global_id_seq;
CREATE TABLE IF NOT EXISTS alerts (
    id bigint PRIMARY KEY,
    uuid uuid NOT NULL UNIQUE,
    createdate timestamp,
    modifydate timestamp,
    createuser varchar(255),
    modifyuser varchar(255),
    name varchar(255),
    severity varchar(255),
    apikey varchar(255),
    assignedto varchar(255),
    eventcount integer,
    firstseen timestamp
);
CREATE TABLE IF NOT EXISTS alert_team (
    alert_uuid varchar(255) NOT NULL,
    team_uuid varchar(255) NOT NULL
);
