package com.lorretix.libs.mariadb.jdbc.util.constants;

/** Catalog term type */
public enum CatalogTerm {
  UseCatalog, // for metadata methods of class DatabaseMetaData, use term catalog
  UseSchema // for metadata methods of class DatabaseMetaData, use term database
}
