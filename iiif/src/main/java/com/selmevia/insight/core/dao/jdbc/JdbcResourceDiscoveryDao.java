package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.domain.ManifestIdMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Keeps the ids given to manifest uris in the manifest_id_map table (sql/manifest_id_map.sql).
 */
public class JdbcResourceDiscoveryDao {

  private static final String SELECT_SQL =
      "SELECT id FROM manifest_id_map WHERE collection_id = ? AND manifest_uri = ?";

  private static final String INSERT_SQL =
      "INSERT INTO manifest_id_map (collection_id, manifest_uri) VALUES (?, ?)";

  private final DataSource dataSource;

  public JdbcResourceDiscoveryDao(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Returns the stored mapping of the uri in the collection; the first time, it is stored with
   * the table's generated key as both its object id and its media id.
   */
  public ManifestIdMap saveMapping(ManifestIdMap map) {
    // Each call opens its own connection and closes it on return.
    try (Connection con = dataSource.getConnection()) {
      Long id = null;
      try (PreparedStatement select = con.prepareStatement(SELECT_SQL)) {
        select.setString(1, map.getCollectionId());
        select.setString(2, map.getManifestUri());
        try (ResultSet rs = select.executeQuery()) {
          if (rs.next()) {
            // If the pair is stored more than once, only the first row is read.
            id = rs.getLong(1);
          }
        }
      }
      if (id == null) {
        try (PreparedStatement insert =
            con.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS)) {
          insert.setString(1, map.getCollectionId());
          insert.setString(2, map.getManifestUri());
          insert.executeUpdate();
          try (ResultSet keys = insert.getGeneratedKeys()) {
            // The insert has to return a generated key. Without one, getLong fails and the
            // SQLException is rethrown as IllegalStateException below.
            keys.next();
            id = keys.getLong(1);
          }
        }
      }
      // A new object is returned and the argument is left unchanged. Object id and media id are
      // always the same key.
      ManifestIdMap stored = new ManifestIdMap(map.getCollectionId(), map.getManifestUri());
      stored.setObjectId(id);
      stored.setMediaId(id);
      return stored;
    } catch (SQLException e) {
      // SQL failures leave here unchecked, with the uri in the message.
      throw new IllegalStateException("Could not save the mapping of " + map.getManifestUri(), e);
    }
  }
}
