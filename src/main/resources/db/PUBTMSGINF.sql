-- response codes of messages, by message code and business channel (read by HiBaseAtc)
CREATE TABLE PUBTMSGINF (
  MSG_CD   VARCHAR(8)   NOT NULL,
  BUS_CNL  VARCHAR(8)   NOT NULL,
  RSP_CD   VARCHAR(8),
  RSP_INF  VARCHAR(128),
  MSG_INF  VARCHAR(128),
  MSG_DESC VARCHAR(256),
  PRIMARY KEY (MSG_CD, BUS_CNL)
);
