<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the admin pages (setup, config, applications, packages, status) as HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/*">
    <html>
      <head>
        <title>TinyWS - <xsl:value-of select="name()"/></title>
      </head>
      <body>
        <p>
          <a href="setup">Setup</a> | <a href="config">Config</a> |
          <a href="applications">Applications</a> | <a href="packages">Packages</a> |
          <a href="status">Status</a>
        </p>
        <h1>TinyWS <xsl:value-of select="name()"/></h1>
        <xsl:if test="error">
          <p style="color: red">Error: <xsl:value-of select="error"/></p>
        </xsl:if>
        <xsl:apply-templates select="." mode="page"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="setup" mode="page">
    <xsl:if test="inits">
      <table border="1">
        <tr><th>Statement</th><th>Result</th></tr>
        <xsl:for-each select="inits/init">
          <tr><td><pre><xsl:value-of select="statement"/></pre></td><td><xsl:value-of select="result"/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>
    <form method="post" action="setup">
      <textarea name="sql" rows="16" cols="100"><xsl:value-of select="sql"/></textarea>
      <br/><input type="submit" value="Run"/>
    </form>
  </xsl:template>

  <xsl:template match="config" mode="page">
    <form method="post" action="config">
      <table>
        <xsl:for-each select="cfgdata/*">
          <tr>
            <td><xsl:value-of select="name()"/></td>
            <td><input type="text" name="{name()}" value="{.}" size="40"/></td>
          </tr>
        </xsl:for-each>
      </table>
      <input type="submit" value="Save"/>
    </form>
  </xsl:template>

  <xsl:template match="applications" mode="page">
    <form method="post" action="applications" enctype="multipart/form-data">
      <table>
        <xsl:for-each select="apps/app">
          <tr>
            <td><a href="applications?{.}"><xsl:value-of select="."/></a></td>
            <td><label><input type="checkbox" name="del{.}" value="1"/> delete</label></td>
          </tr>
        </xsl:for-each>
      </table>
      <p>
        New application: <input type="file" name="newapp"/>
        <label><input type="checkbox" name="overwrite" value="1"/> overwrite</label>
      </p>
      <input type="submit" value="Submit"/>
    </form>
  </xsl:template>

  <xsl:template match="packages" mode="page">
    <xsl:for-each select="package">
      <h2>Package <xsl:value-of select="@name"/></h2>
      <p>
        <a href="servlet/{@name}">XML</a> | <a href="servlet/{@name}?wsdl">WSDL</a> |
        <a href="servlet/{@name}?php">PHP</a>
      </p>
      <pre><xsl:value-of select="@doc"/></pre>
      <xsl:for-each select="class">
        <h3>Class <xsl:value-of select="@name"/></h3>
        <p><xsl:value-of select="@doc"/></p>
        <ul>
          <xsl:for-each select="method">
            <li>
              <xsl:value-of select="@type"/><xsl:text> </xsl:text><b><xsl:value-of select="@name"/></b>(<xsl:for-each select="parameter">
                <xsl:if test="position() &gt; 1">, </xsl:if>
                <xsl:value-of select="@type"/><xsl:text> </xsl:text><xsl:value-of select="@name"/>
              </xsl:for-each>)<xsl:if test="@doc">: <xsl:value-of select="@doc"/></xsl:if>
            </li>
          </xsl:for-each>
        </ul>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="status" mode="page">
    <xsl:for-each select="table">
      <h2><xsl:value-of select="@name"/></h2>
      <table border="1">
        <xsl:for-each select="entry">
          <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@value"/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
