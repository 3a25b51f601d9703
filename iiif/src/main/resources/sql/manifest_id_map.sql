-- The ids given to each manifest uri in a collection: the generated id is its object id and its media id.
CREATE TABLE IF NOT EXISTS manifest_id_map (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  collection_id VARCHAR(255) NOT NULL,
  manifest_uri VARCHAR(2048) NOT NULL,
  UNIQUE (collection_id, manifest_uri)
);
