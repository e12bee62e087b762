package net.cyvano.tinyws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import net.cyvano.tinyws.annotation.TinyWSDoc;
import net.cyvano.tinyws.annotation.TinyWSParams;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dynamic TinyWS application class loader. <br>
 * This ClassLoader will load classes from several jar files and will provide and allow access through a SOAP
 * interface to all classes and methods annotated with...
 *
 * @TinyWSParams: This annotation holds the names of the method's parameters, one per parameter.
 *
 * This annotation is honoured on non-abstract methods of public, non-abstract classes which are...
 * 1. static, or
 * 2. public, if the class has a public nullary constructor.
 *
 * @TinyWSDoc(String help): String containing help for a class or method.
 */
public class TinyWSLoader extends ClassLoader {

   // Maximum acceptable size for a single Java bytecode/class file:
   private static final int MAX_CLASS_SIZE = 1024 * 1024;

   public static final HashMap<Class<?>, String> NATIVE_TYPES = new HashMap<Class<?>, String>();

   /**
    * Types written directly as XML Schema types. Lookups use exact Class equality, which is why
    * Inet4Address and Inet6Address are listed next to InetAddress.
    */
   public static final HashMap<Class<?>, String> BASE_TYPES = new HashMap<Class<?>, String>();

   static {
      // Native Java types and their XML Schema names:
      NATIVE_TYPES.put(boolean.class, "boolean");
      NATIVE_TYPES.put(byte.class, "byte");
      NATIVE_TYPES.put(float.class, "float");
      NATIVE_TYPES.put(double.class, "double");
      NATIVE_TYPES.put(int.class, "int");
      NATIVE_TYPES.put(long.class, "long");
      NATIVE_TYPES.put(short.class, "short");

      BASE_TYPES.putAll(NATIVE_TYPES); // The first 7 base types are also native ones.

      // Add more supported types here:
      BASE_TYPES.put(Boolean.class, "boolean");
      BASE_TYPES.put(Byte.class, "byte");
      BASE_TYPES.put(Float.class, "float");
      BASE_TYPES.put(Double.class, "double");
      BASE_TYPES.put(Integer.class, "int");
      BASE_TYPES.put(Long.class, "long");
      BASE_TYPES.put(Short.class, "short");
      BASE_TYPES.put(String.class, "string");
      BASE_TYPES.put(void.class, "void");
      BASE_TYPES.put(URI.class, "anyURI");
      // Because byte[] is a base type, it maps to base64Binary rather than to an array of bytes.
      BASE_TYPES.put(byte[].class, "base64Binary");
      BASE_TYPES.put(Date.class, "dateTime");
      BASE_TYPES.put(UUID.class, "string");
      BASE_TYPES.put(InetAddress.class, "string");
      BASE_TYPES.put(Inet4Address.class, "string");
      BASE_TYPES.put(Inet6Address.class, "string");
   }

   // Stores fields required for creating complex TinyWS types, per class:
   private HashMap<Class<?>, ArrayList<Field>> providedTypes = new HashMap<Class<?>, ArrayList<Field>>();

   // Stores methods by their fully qualified names:
   private HashMap<String, Method> providedMethods = new HashMap<String, Method>();

   // Classes in each package:
   private HashMap<String, HashSet<Class>> providedPackages = new HashMap<String, HashSet<Class>>();

   // Helper variable for type resolution (base types are never resolved), reset for each package:
   private HashSet<String> resolvedTypes;

   // Stores each java class's bytecode:
   private HashMap<String, byte[]> classBuffers = new HashMap<String, byte[]>();

   // Cached XML for all packages:
   private Document xmlForAllPackages;
   // Packagename -> cached XML for that package:
   private HashMap<String, Document> xmlForPackage;

   TinyWSLoader(TinyWSUploader uploader) throws Exception {
      this(uploader, null, null);
   }

   TinyWSLoader(TinyWSUploader uploader, String exceptFilename) throws Exception {
      this(uploader, exceptFilename, null);
   }

   /**
    * Loads every stored application except exceptFilename, plus insteadData if given, then parses
    * it all. Any invalid class, duplicate or unresolvable type throws, so building a loader also
    * validates the whole set of applications.
    */
   TinyWSLoader(TinyWSUploader uploader, String exceptFilename, byte[] insteadData) throws Exception {
      xmlForAllPackages = TinyWSXml.newDocument();
      xmlForPackage = new HashMap<String, Document>();

      for (String appName : uploader.listApplications()) {
         // We may want to temporarily filter an app out (because it gets deleted or updated)
         if (exceptFilename == null || !exceptFilename.equals(appName)) load(uploader.downloadApplication(appName));
      }
      if (insteadData != null) load(insteadData);

      // TinyWSUploader is always parsed, so its management methods are published next to the
      // uploaded applications.
      parseClass(TinyWSUploader.class);
      // All jars are buffered before any class is parsed, so a class may refer to classes from
      // another jar.
      for (String className : classBuffers.keySet()) parseClass(loadClass(className));

      // Build the XML for all packages as well as for each single package:
      Element packagesElem = xmlForAllPackages.createElement("packages");
      xmlForAllPackages.appendChild(packagesElem);
      // Each package is rendered twice, into the shared document and into its own.
      // createXmlForPackage resets resolvedTypes on every call, so both copies hold their full
      // type definitions.
      for (String packageName : providedPackages.keySet()) {
         packagesElem.appendChild(createXmlForPackage(xmlForAllPackages, packageName));
         Document doc = TinyWSXml.newDocument();
         doc.appendChild(createXmlForPackage(doc, packageName));
         xmlForPackage.put(packageName, doc);
      }
   }

   // Reads from input stream into a byte array, with an upper limit of bytes.
   public static final byte[] readInputStreamIntoByteArray(InputStream is, String name, int maxBytes) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] readBuffer = new byte[8192];
      int readBytes;
      while ((readBytes = is.read(readBuffer, 0, readBuffer.length)) >= 0) {
         buffer.write(readBuffer, 0, readBytes);
         // The check runs after each write, so exactly maxBytes is accepted and one more byte
         // fails. The buffer may hold up to 8192 bytes beyond the limit before throwing.
         if (buffer.size() > maxBytes) {
            throw new IOException(name + " too large: " + buffer.size() + "B > " + maxBytes + "B");
         }
      }
      return buffer.toByteArray();
   }

   /**
    * Only buffers class bytes; nothing is defined until loadClass. Entries that are not class
    * files are ignored.
    */
   private final void load(byte[] jarData) throws Exception {
      JarEntry jarEntry;
      JarInputStream jar = new JarInputStream(new ByteArrayInputStream(jarData));
      while ((jarEntry = jar.getNextJarEntry()) != null) {
         // ALL classes from a jar file are handed to TinyWS to analyze. Not just the annotated ones!
         String className = jarEntryToClassName(jarEntry);
         if (className != null) {
            // For a JarInputStream, read returns -1 at the end of the current entry, so this reads
            // one class file.
            byte[] classData = readInputStreamIntoByteArray(jar, "Class " + className, MAX_CLASS_SIZE);
            // classBuffers spans all jars, so the same class name fails whether it repeats in one
            // jar or in two.
            if (classBuffers.put(className, classData) != null) throw new Exception("Duplicate class " + className);
         }
      }
   }

   private final String jarEntryToClassName(JarEntry jarEntry) throws Exception {
      // The suffix test ignores case. The ".class" strip still works for ".CLASS" because the
      // length is the same.
      if (!jarEntry.isDirectory() && jarEntry.getName().toLowerCase().endsWith(".class")) {
         String packageName = jarEntry.getName();
         int i = packageName.lastIndexOf('/');
         // Example: "net/x/Foo.class" gives package "net.x" and class "net.x.Foo". A root-level
         // entry gives package "".
         packageName = i == -1 ? "" : packageName.substring(0, i).replace('/', '.');
         // definePackage throws if the package is already defined, so each name is defined only
         // once.
         if (getPackage(packageName) == null)
            // No version, title or vendor information is defined for the package:
            definePackage(packageName, null, null, null, null, null, null, null);
         String className = jarEntry.getName();
         // Strip the ".class" suffix:
         className = className.substring(0, className.length() - ".class".length()).replace("/", ".");
         return className;
      }
      return null;
   }

   // Parses public, non-abstract classes (and their nested classes not loaded from a jar) and fails on exceptions:
   private final void parseClass(Class javaClass) throws Exception {
      int modifiers = javaClass.getModifiers();
      if (!Modifier.isAbstract(modifiers) &&
            !Modifier.isInterface(modifiers) &&
            Modifier.isPublic(modifiers)) {
         parseClassForComplexTypes(javaClass);
         parseClassForMethods(javaClass);
         // Nested classes that came from a jar are skipped here because the constructor parses
         // every buffered class itself. Parsing them twice would trip the duplicate checks.
         for (Class nestedClass : javaClass.getDeclaredClasses())
            if (!classBuffers.containsKey(nestedClass.getName())) parseClass(nestedClass);
      }
   }

   protected final Class<?> findClass(String name) throws ClassNotFoundException {
      try {
         // Classes known to the base class loader take precedence over uploaded ones:
         return getClass().getClassLoader().loadClass(name);
      } catch (Exception e) {
         byte[] classBuffer = classBuffers.get(name);
         // A null name lets defineClass take the name from the bytecode. Classes defined here
         // belong to this loader, so their own dependencies are looked up here too.
         if (classBuffer != null) return defineClass(null, classBuffer, 0, classBuffer.length);
         throw new ClassNotFoundException(name);
      }
   }

   /**
    * True for a public no-arg constructor. For a nested class, it is also true for a public
    * constructor whose only parameter is the declaring class, which is the shape of an inner
    * class's constructor taking the enclosing instance. Top-level classes have no declaring class,
    * so only no-arg counts for them.
    */
   public static final boolean hasNullaryConstructor(Class<?> javaClass) {
      Class declaringClass = javaClass.getDeclaringClass();
      Constructor constructors[] = javaClass.getDeclaredConstructors();
      for (Constructor constructor : constructors) {
         Class[] paramTypes = constructor.getParameterTypes();
         if (Modifier.isPublic(constructor.getModifiers()) &&
               (paramTypes.length == 0 || (paramTypes.length == 1 && declaringClass != null && declaringClass.equals(paramTypes[0]))))
            return true;
      }
      return false;
   }

   // Gets all methods from class, processes candidates and fails on errors:
   private final void parseClassForMethods(Class javaClass) throws Exception {
      boolean isClassCandidate = false;
      boolean hasNullaryConstructor = hasNullaryConstructor(javaClass);
      // Add up all valid methods:
      for (Method method : javaClass.getDeclaredMethods()) {
         // Filter out duplicate fully qualified method names:
         String methodName = javaClass.getName() + '.' + method.getName();
         // The key is class plus method name, so overloads share it. A name already published
         // fails the load.
         if (providedMethods.containsKey(methodName))
            throw new Exception(method + ": duplicate method");
         int modifiers = method.getModifiers();
         TinyWSParams tinyParams = method.getAnnotation(TinyWSParams.class);
         // Instance methods need a public nullary constructor to obtain an object to call on.
         // Static methods do not.
         if (tinyParams != null &&
               !Modifier.isAbstract(modifiers) &&
               (Modifier.isPublic(modifiers) && hasNullaryConstructor || Modifier.isStatic(modifiers))) {
            String paramNames[] = tinyParams.value();
            Class paramTypes[] = method.getParameterTypes();
            if (paramNames.length != paramTypes.length)
               throw new Exception(method + ": parameter count mismatch");
            HashSet<String> seenParamNames = new HashSet<String>(); // Fail on duplicate or invalid names.
            // Names become parameter element names in the XML, so each must be non-empty and
            // unique within its method.
            for (int i = 0; i < paramTypes.length; i++)
               if (paramNames[i].length() == 0 || !seenParamNames.add(paramNames[i]))
                  throw new Exception(method + ": annotation invalid");
            // Annotation is complete: parameter names and parameter count are correct:
            providedMethods.put(methodName, method);
            isClassCandidate = true;
         }
      }
      if (isClassCandidate) {
         // This class provides at least 1 method:
         Package javaPackage = javaClass.getPackage();
         // Classes without a package are grouped under "".
         String packageName = javaPackage == null ? "" : javaPackage.getName();
         HashSet<Class> classes = providedPackages.get(packageName);
         if (classes == null) classes = new HashSet<Class>();
         if (!classes.add(javaClass)) // Fail on duplicate classes.
            throw new Exception(javaClass + ": duplicate class");
         providedPackages.put(packageName, classes);
      }
   }

   // Builds up types hash for Java classes:
   private final void parseClassForComplexTypes(Class javaClass) {
      ArrayList<Field> classFields = new ArrayList<Field>();
      // Any public class with a public nullary constructor whose fields all qualify becomes a
      // type, annotated or not. A class without fields becomes an empty struct.
      boolean isTypeCandidate = hasNullaryConstructor(javaClass);
      HashSet<Field> fields = new HashSet<Field>();
      for (Field f : javaClass.getDeclaredFields()) fields.add(f);
      // getFields adds inherited public fields. The set drops declared public fields that appear
      // in both lists. The field order follows set iteration.
      for (Field f : javaClass.getFields()) fields.add(f);
      // Stops at the first field that fails the rule.
      for (Iterator<Field> fieldIter = fields.iterator(); fieldIter.hasNext() && isTypeCandidate; ) {
         Field field = fieldIter.next();
         // Skip references to the enclosing instance (this$N):
         if (!field.getName().matches("this\\$\\d+$")) {
            // Each field must be public or have public getters and setters:
            isTypeCandidate = isTypeCandidate &&
                  (Modifier.isPublic(field.getModifiers()) || hasSetterGetter(field, javaClass));
            classFields.add(field);
         }
      }
      if (isTypeCandidate) providedTypes.put(javaClass, classFields);
   }

   public static final String capitalizeFieldName(Field field) {
      String fieldName = field.getName();
      // Example: "count" gives "Count".
      return fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
   }

   // JavaBeans getter name: is<Name> iff boolean; get<Name> else.
   public static final String fieldToGetterName(Field field) {
      // Example: boolean or Boolean "active" gives "isActive"; String "name" gives "getName".
      return (boolean.class.equals(field.getType()) || Boolean.class.equals(field.getType()) ? "is" : "get") +
            capitalizeFieldName(field);
   }

   public static final String fieldToSetterName(Field field) {
      return "set" + capitalizeFieldName(field);
   }

   public static final boolean hasSetterGetter(Field field, Class javaClass) {
      boolean hasGetter = false, hasSetter = false;
      String getterName = fieldToGetterName(field), setterName = fieldToSetterName(field);
      // Only methods declared by this class count, and the types must match the field type
      // exactly.
      Method methods[] = javaClass.getDeclaredMethods();
      // Stops scanning once both accessors are found.
      for (int i = 0; !(hasGetter && hasSetter) && i < methods.length; i++) {
         Method method = methods[i];
         int modifiers = method.getModifiers();
         boolean accessible = !Modifier.isAbstract(modifiers) &&
               !Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers);
         hasGetter = hasGetter || accessible && getterName.equals(method.getName()) &&
               method.getParameterTypes().length == 0 && field.getType().equals(method.getReturnType());
         // A setter must take exactly the field type and return void.
         hasSetter = hasSetter || accessible && setterName.equals(method.getName()) &&
               method.getParameterTypes().length == 1 && field.getType().equals(method.getParameterTypes()[0]) &&
               void.class.equals(method.getReturnType());
      }
      return hasGetter && hasSetter;
   }

   // Returns XML document describing all published classes, grouped into packages:
   public final Document getXmlForAllPackages() {
      return xmlForAllPackages;
   }

   // Returns XML document describing a single requested package:
   public final Document getXmlForPackage(String packageName) throws Exception {
      // Packages without any published method are unknown here too.
      if (!xmlForPackage.containsKey(packageName))
         throw new Exception("No such package: " + packageName);
      return xmlForPackage.get(packageName);
   }

   // Creates the XML element for a requested package:
   private final Node createXmlForPackage(Document doc, String packageName) throws Exception {
      HashSet<Class> classes = providedPackages.get(packageName);
      if (classes == null)
         throw new Exception(packageName + ": package unknown");

      Element rootElem = doc.createElement("package");
      rootElem.setAttribute("name", packageName);

      // Reset for each rendering so every non-base type the package uses is defined exactly once
      // in it.
      resolvedTypes = new HashSet<String>(); // May contain only non-base types

      // A class adds at most one entry, so classes.size() bounds docuCount. The order follows set
      // iteration.
      String classDocus[] = new String[classes.size()];
      TinyWSDoc tinyDoc;
      int docuCount = 0;

      // Process classes within this package:
      for (Class javaClass : classes) {
         Element classElem = doc.createElement("class");
         rootElem.appendChild(classElem);

         String className = sanitizeClassName(javaClass);
         classElem.setAttribute("name", className);

         tinyDoc = (TinyWSDoc) javaClass.getAnnotation(TinyWSDoc.class);
         if (tinyDoc != null) {
            classDocus[docuCount] = className + ": " + tinyDoc.value();
            docuCount++;
            classElem.setAttribute("doc", tinyDoc.value());
         }

         // Process methods within this class:
         for (Map.Entry<String, Method> e : providedMethods.entrySet()) {
            Method method = e.getValue();
            // Every published method is scanned for each class; only those declared by this class
            // are added.
            if (javaClass.equals(method.getDeclaringClass())) {
               Element methodElem = createTypeElement(classElem, "method", method.getName(),
                     method.getReturnType(), rootElem, packageName);

               // Process method's parameters, managed as individual elements in XML:
               TinyWSParams tinyParams = method.getAnnotation(TinyWSParams.class);
               // Never null, because only annotated methods enter providedMethods. Names and types
               // were checked to have equal length.
               String paramNames[] = tinyParams.value();
               Class paramTypes[] = method.getParameterTypes();
               for (int i = 0; i < paramTypes.length; i++)
                  createTypeElement(methodElem, "parameter", paramNames[i], paramTypes[i], rootElem, packageName);

               // Set for any declared exception type, checked or unchecked.
               if (method.getExceptionTypes().length > 0) methodElem.setAttribute("throws", "true");

               tinyDoc = method.getAnnotation(TinyWSDoc.class);
               if (tinyDoc != null) methodElem.setAttribute("doc", tinyDoc.value());
            }
         }
      }
      // Package documentation is built from the class documentations:
      StringBuilder packageDocu = new StringBuilder();
      for (int i = 0; i < docuCount; i++) {
         // Class docs are separated by a blank line. With none, the attribute is the empty string.
         if (i > 0) packageDocu.append("\n\n");
         packageDocu.append(classDocus[i]);
      }
      rootElem.setAttribute("doc", packageDocu.toString());

      return rootElem;
   }

   public static final String sanitizeClassName(Class<?> javaClass) {
      Package javaPackage = javaClass.getPackage();
      String packageName = javaPackage == null ? "" : javaPackage.getName() + ".";
      String className = javaClass.getName();
      // Example: "net.x.Outer$Inner" gives "Outer_Inner".
      if (className.startsWith(packageName)) className = className.substring(packageName.length());
      // Nested classes use '$' in their binary names:
      return className.replace('$', '_');
   }

   public final String typeToName(Class<?> javaClass) throws Exception {
      String baseName = BASE_TYPES.get(javaClass);
      Class componentType = javaClass.getComponentType();
      ArrayList<Field> fields = providedTypes.get(javaClass);
      String name;
      // Base types are checked before arrays, so byte[] gives "base64Binary". Arrays recurse:
      // int[][] gives "ArrayOfArrayOfint", and String[] gives "ArrayOfstring".
      if (baseName != null) name = baseName;
      else if (componentType != null) name = "ArrayOf" + typeToName(componentType);
      else if (fields != null) name = sanitizeClassName(javaClass);
      else if (javaClass.isEnum()) name = sanitizeClassName(javaClass);
      else throw new Exception("Unresolvable type: " + javaClass);
      return name;
   }

   public static final String typeToNamespace(Class<?> javaClass) {
      // Arrays other than byte[] are not base types, so they get "tns".
      return BASE_TYPES.containsKey(javaClass) ? "xsd" : "tns";
   }

   public static final String packageNameToNamespaceUri(String packageName) {
      // Example: "net.x" gives "urn:net.x"; the default package gives "urn:".
      return "urn:" + packageName;
   }

   private final Element createTypeElement(Node parent, String elemName, String name, Class elemType,
                                           Node rootElem, String packageName) throws Exception {
      Document doc = parent.getOwnerDocument();
      Element typeElem = doc.createElement(elemName);

      parent.appendChild(typeElem);
      typeElem.setAttribute("name", name);
      typeElem.setAttribute("namespace", typeToNamespace(elemType));
      // Throws for any type that is not a base type, array, struct or enum, which fails the whole
      // loader build.
      typeElem.setAttribute("type", typeToName(elemType));

      // Definitions of the type go under the package root, not under this element.
      resolveType(elemType, rootElem, packageName);
      return typeElem;
   }

   /**
    * Enum elements carry no type attribute and resolve nothing further.
    */
   private final Element createEnumElement(Node parent, String elemName, String name, Class elemType) throws Exception {
      Document doc = parent.getOwnerDocument();
      Element typeElem = doc.createElement(elemName);

      parent.appendChild(typeElem);
      typeElem.setAttribute("name", name);
      typeElem.setAttribute("namespace", typeToNamespace(elemType));

      return typeElem;
   }

   // Resolve given Java type:
   private final void resolveType(Class javaClass, Node rootElem, String packageName) throws Exception {
      String baseName = BASE_TYPES.get(javaClass);
      Class componentType = javaClass.getComponentType();
      ArrayList<Field> fields = providedTypes.get(javaClass);
      // Null unless javaClass is an enum.
      Object enumConsts[] = javaClass.getEnumConstants();

      // Base types need no definition.
      if (baseName == null) {
         if (componentType != null) {
            String resolvedType = "ArrayOf" + typeToName(componentType);
            if (resolvedTypes.add(resolvedType))
               createTypeElement(rootElem, "array", resolvedType, componentType, rootElem, packageName);
         } else if (fields != null) {
            String resolvedType = typeToName(javaClass);
            // The name is recorded before the fields are built, so a struct with a field of its
            // own type ends the recursion.
            if (resolvedTypes.add(resolvedType)) {
               Element typeElem = createTypeElement(rootElem, "struct", resolvedType, javaClass, rootElem, packageName);
               for (Field field : fields)
                  createTypeElement(typeElem, "field", field.getName(), field.getType(), rootElem, packageName);
            }
         } else if (enumConsts != null) {
            String resolvedType = typeToName(javaClass);
            if (resolvedTypes.add(resolvedType)) {
               Element typeElem = createEnumElement(rootElem, "enum", resolvedType, javaClass);
               for (Object o : enumConsts)
                  createEnumElement(typeElem, "enumconst", o.toString(), javaClass);
            }
         } else throw new Exception("Unresolvable type: " + javaClass);
      }
   }

   // Getters for the parsed result:
   public final HashMap<String, Method> getProvidedMethods() {
      // Returns the internal map itself, not a copy.
      return providedMethods;
   }

   public final HashMap<Class<?>, ArrayList<Field>> getProvidedTypes() {
      return providedTypes;
   }

   public final int getPackagesCount() {
      return providedPackages.size();
   }

   public final int getClassesCount() {
      // Counts class files buffered from jars, not published classes, and excludes TinyWSUploader.
      return classBuffers.size();
   }

   public final int getMethodsCount() {
      return providedMethods.size();
   }

   public final int getTypesCount() {
      return providedTypes.size();
   }
}
