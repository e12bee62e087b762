/*
 * Manages uploaded jar applications, held as Base64 data in a map read from a database table and
 * offered as annotated service methods for upload, delete, list and download. Before each upload
 * or delete writes to the database, a throwaway TinyWSLoader is built over the stored applications
 * with the target file left out or replaced, so a change that breaks loading throws first.
 * loadFromDB fills the map and the loader and must run before the other methods, since the
 * no-argument constructor leaves both null.
 */
package net.cyvano.tinyws;

import java.util.Collections;
import java.util.Map;

import net.cyvano.tinyws.annotation.TinyWSDoc;
import net.cyvano.tinyws.annotation.TinyWSParams;

import org.apache.commons.codec.binary.Base64;

@TinyWSDoc("SOAP interface to manage applications within this TinyWS instance")
public final class TinyWSUploader {

   /**
    * Letters, digits, '-', '_' and '.' only, ending in ".jar": "my-app_1.0.jar" passes,
    * "../app.jar" fails on '/'.
    */
   private static final String JARFILENAME_REGEX = "^[a-zA-Z0-9\\-\\_\\.]+\\.jar$";

   private TinyWSDB _db;

   private TinyWSLoader _loader;

   private Map<String, byte[]> _apps;

   public TinyWSUploader() {
   }

   public TinyWSUploader(TinyWSDB db) throws Exception {
      _db = db;
      loadFromDB();
   }

   public final TinyWSLoader getLoader() {
      return _loader;
   }

   public final void loadFromDB() throws Exception {
      // Values stay Base64 encoded here; downloadApplication decodes on each call, which the new
      // loader uses to read every jar.
      _apps = Collections.synchronizedMap(_db.selectAll(TinyWSDB.TABLE_APPS));
      _loader = new TinyWSLoader(this);
   }

   @TinyWSDoc("Upload a new application")
   @TinyWSParams({"jarFilename", "jarData", "forceOverwrite"})
   public final void uploadApplication(String jarFilename, byte[] jarData, boolean forceOverwrite) throws Exception {
      checkFilename(jarFilename);
      // We may want to allow to overwrite existing files:
      boolean appExists = _apps.containsKey(jarFilename);
      // With forceOverwrite set, an existing name is replaced through update instead of insert.
      if (appExists && !forceOverwrite) throw new Exception(jarFilename + ": file exists");
      // This will fail iff TinyWS can't extract a valid application from the uploaded jar file:
      new TinyWSLoader(this, jarFilename, jarData);
      // Everything's fine. Store Base64 encoded jar file in the data base:
      byte[] base64EncodedJarData = Base64.encodeBase64(jarData);
      if (appExists) _db.update(TinyWSDB.TABLE_APPS, jarFilename, base64EncodedJarData);
      else _db.insert(TinyWSDB.TABLE_APPS, jarFilename, base64EncodedJarData);
   }

   @TinyWSDoc("Delete an application")
   @TinyWSParams("jarFilename")
   public final void deleteApplication(String jarFilename) throws Exception {
      checkFilename(jarFilename);
      // Fail with exception iff the remaining applications can't be loaded without this one:
      new TinyWSLoader(this, jarFilename);
      _db.delete(TinyWSDB.TABLE_APPS, jarFilename);
   }

   @TinyWSDoc("Get a list of all applications")
   @TinyWSParams({})
   public final String[] listApplications() throws Exception {
      return _apps.keySet().toArray(new String[0]);
   }

   @TinyWSDoc("Retrieve a previously uploaded application")
   @TinyWSParams("jarFilename")
   public final byte[] downloadApplication(String jarFilename) throws Exception {
      checkFilename(jarFilename);
      if (!_apps.containsKey(jarFilename)) throw new Exception("No such application: " + jarFilename);
      return Base64.decodeBase64(_apps.get(jarFilename));
   }

   private final static void checkFilename(String jarFilename) throws Exception {
      if (!jarFilename.matches(JARFILENAME_REGEX))
         throw new Exception("Invalid filename: " + jarFilename + " (must match " + JARFILENAME_REGEX + ")");
   }
}
