<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a package's XML as a PHP client that calls it through SoapClient. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:tns="urn:">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:param name="package"/>
  <xsl:param name="endpoint"/>

  <xsl:template match="/package">
    <xsl:variable name="url" select="concat($endpoint, '/', @name)"/>
    <xsl:text>&lt;?php
// PHP client for the TinyWS package </xsl:text><xsl:value-of select="@name"/><xsl:text> (</xsl:text>
    <xsl:value-of select="$package"/><xsl:text>)
</xsl:text>
    <xsl:for-each select="class">
      <xsl:text>
class </xsl:text><xsl:value-of select="@name"/><xsl:text>
{
    private $client;

    public function __construct($options = array())
    {
        $this->client = new SoapClient('</xsl:text><xsl:value-of select="$url"/><xsl:text>?wsdl', $options + array(
            'location' => '</xsl:text><xsl:value-of select="concat($url, '.', @name)"/><xsl:text>',
            'cache_wsdl' => WSDL_CACHE_NONE,
            'features' => SOAP_SINGLE_ELEMENT_ARRAYS));
    }
</xsl:text>
      <xsl:for-each select="method">
        <xsl:text>
    public function </xsl:text><xsl:value-of select="@name"/><xsl:text>(</xsl:text>
        <xsl:for-each select="parameter">
          <xsl:if test="position() &gt; 1">, </xsl:if>$<xsl:value-of select="@name"/>
        </xsl:for-each>
        <xsl:text>)
    {
        $response = $this->client->__soapCall('</xsl:text><xsl:value-of select="@name"/><xsl:text>', array(array(</xsl:text>
        <xsl:for-each select="parameter">
          <xsl:variable name="array" select="/package/array[@name = current()/@type]"/>
          <xsl:if test="position() &gt; 1">, </xsl:if>'<xsl:value-of select="@name"/>' => <xsl:choose>
            <xsl:when test="$array">array('<xsl:value-of select="$array/@type"/>' => $<xsl:value-of select="@name"/>)</xsl:when>
            <xsl:otherwise>$<xsl:value-of select="@name"/></xsl:otherwise>
          </xsl:choose>
        </xsl:for-each>
        <xsl:text>)));
        $result = isset($response-></xsl:text><xsl:value-of select="@name"/><xsl:text>Result) ? $response-></xsl:text>
        <xsl:value-of select="@name"/><xsl:text>Result : null;
        return </xsl:text>
        <xsl:variable name="array" select="/package/array[@name = current()/@type]"/>
        <xsl:choose>
          <xsl:when test="$array">isset($result-><xsl:value-of select="$array/@type"/>) ? $result-><xsl:value-of select="$array/@type"/> : array()</xsl:when>
          <xsl:otherwise>$result</xsl:otherwise>
        </xsl:choose>
        <xsl:text>;
    }
</xsl:text>
      </xsl:for-each>
      <xsl:text>}
</xsl:text>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
