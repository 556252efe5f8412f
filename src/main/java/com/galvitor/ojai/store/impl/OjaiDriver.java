package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.MapRDBImpl;

import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.exceptions.DecodingException;
import org.ojai.exceptions.OjaiException;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.Connection;
import org.ojai.store.DocumentMutation;
import org.ojai.store.Driver;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.ValueBuilder;

/**
 * The OJAI driver of the document database. DriverManager finds it through
 * META-INF/services/org.ojai.store.Driver and hands it every URL that starts with "ojai:mapr:".
 */
public class OjaiDriver implements Driver {

  /**
   * Only the prefix is checked, so "ojai:mapr:" with anything or nothing after it is accepted.
   */
  static final String URL_PREFIX = "ojai:mapr:";

  private static final String NAME = "MapR OJAI Driver";

  // DriverManager only loads the classes that ServiceLoader lists; each driver registers itself.
  static {
    // Runs when the class is first loaded, which ServiceLoader triggers.
    DriverManager.registerDriver(new OjaiDriver());
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public boolean accepts(String url) {
    return url != null && url.startsWith(URL_PREFIX);
  }

  /**
   * The options (such as "mapr.client.conf_file") are accepted but not needed: the cluster is
   * found through the file system.
   */
  @Override
  public Connection connect(String url, Document options) throws OjaiException {
    // A null URL or one with another prefix throws. Each accepted call builds a new connection
    // with its own thread pool.
    if (!accepts(url)) {
      throw new OjaiException("Invalid connection URL: " + url);
    }
    return new OjaiConnection(this);
  }

  @Override
  public ValueBuilder getValueBuilder() {
    // One shared builder for every connection.
    return JsonValueBuilder.INSTANCE;
  }

  @Override
  public Document newDocument() {
    return MapRDBImpl.newDocument();
  }

  @Override
  public Document newDocument(String jsonString) throws DecodingException {
    return MapRDBImpl.newDocument(jsonString);
  }

  @Override
  public Document newDocument(Map<String, Object> map) throws DecodingException {
    return MapRDBImpl.newDocument(map);
  }

  @Override
  public Document newDocument(Object bean) throws DecodingException {
    return MapRDBImpl.newDocument(bean);
  }

  @Override
  public DocumentBuilder newDocumentBuilder() {
    return MapRDBImpl.newDocumentBuilder();
  }

  @Override
  public DocumentMutation newMutation() {
    return MapRDBImpl.newMutation();
  }

  @Override
  public QueryCondition newCondition() {
    return MapRDBImpl.newCondition();
  }

  @Override
  public Query newQuery() {
    return new OjaiQuery();
  }

  @Override
  public Query newQuery(String queryJson) {
    // A fresh parser with no options per call; malformed JSON or an unknown key throws
    // IllegalArgumentException.
    return new QueryParser().parseQuery(queryJson);
  }
}
