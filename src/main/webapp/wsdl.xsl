<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a package's XML as a WSDL 1.1 document (document/literal). -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:wsdl="http://schemas.xmlsoap.org/wsdl/"
    xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/"
    xmlns:xsd="http://www.w3.org/2001/XMLSchema"
    xmlns:tns="urn:">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:param name="package"/>
  <xsl:param name="endpoint"/>

  <xsl:template match="/package">
    <wsdl:definitions name="{@name}" targetNamespace="{$package}">
      <wsdl:types>
        <xsd:schema targetNamespace="{$package}" elementFormDefault="qualified">
          <xsl:for-each select="class/method">
            <xsd:element name="{@name}">
              <xsd:complexType>
                <xsd:sequence>
                  <xsl:for-each select="parameter">
                    <xsd:element name="{@name}" type="{@namespace}:{@type}" minOccurs="0"/>
                  </xsl:for-each>
                </xsd:sequence>
              </xsd:complexType>
            </xsd:element>
            <xsd:element name="{@name}Response">
              <xsd:complexType>
                <xsd:sequence>
                  <xsd:element name="{@name}Result" minOccurs="0">
                    <xsl:if test="@type != 'void'">
                      <xsl:attribute name="type"><xsl:value-of select="concat(@namespace, ':', @type)"/></xsl:attribute>
                    </xsl:if>
                  </xsd:element>
                </xsd:sequence>
              </xsd:complexType>
            </xsd:element>
          </xsl:for-each>
          <xsl:for-each select="struct">
            <xsd:complexType name="{@name}">
              <xsd:sequence>
                <xsl:for-each select="field">
                  <xsd:element name="{@name}" type="{@namespace}:{@type}" minOccurs="0"/>
                </xsl:for-each>
              </xsd:sequence>
            </xsd:complexType>
          </xsl:for-each>
          <xsl:for-each select="array">
            <xsd:complexType name="{@name}">
              <xsd:sequence>
                <xsd:element name="{@type}" type="{@namespace}:{@type}" minOccurs="0" maxOccurs="unbounded"/>
              </xsd:sequence>
            </xsd:complexType>
          </xsl:for-each>
          <xsl:for-each select="enum">
            <xsd:simpleType name="{@name}">
              <xsd:restriction base="xsd:string">
                <xsl:for-each select="enumconst">
                  <xsd:enumeration value="{@name}"/>
                </xsl:for-each>
              </xsd:restriction>
            </xsd:simpleType>
          </xsl:for-each>
        </xsd:schema>
      </wsdl:types>
      <xsl:for-each select="class/method">
        <wsdl:message name="{../@name}_{@name}Request">
          <wsdl:part name="parameters" element="tns:{@name}"/>
        </wsdl:message>
        <wsdl:message name="{../@name}_{@name}Response">
          <wsdl:part name="parameters" element="tns:{@name}Response"/>
        </wsdl:message>
      </xsl:for-each>
      <xsl:for-each select="class">
        <wsdl:portType name="{@name}PortType">
          <xsl:for-each select="method">
            <wsdl:operation name="{@name}">
              <wsdl:input message="tns:{../@name}_{@name}Request"/>
              <wsdl:output message="tns:{../@name}_{@name}Response"/>
            </wsdl:operation>
          </xsl:for-each>
        </wsdl:portType>
      </xsl:for-each>
      <xsl:for-each select="class">
        <wsdl:binding name="{@name}Binding" type="tns:{@name}PortType">
          <soap:binding style="document" transport="http://schemas.xmlsoap.org/soap/http"/>
          <xsl:for-each select="method">
            <wsdl:operation name="{@name}">
              <soap:operation soapAction="{$package}#{@name}" style="document"/>
              <wsdl:input><soap:body use="literal"/></wsdl:input>
              <wsdl:output><soap:body use="literal"/></wsdl:output>
            </wsdl:operation>
          </xsl:for-each>
        </wsdl:binding>
      </xsl:for-each>
      <wsdl:service name="{@name}">
        <xsl:for-each select="class">
          <wsdl:port name="{@name}Port" binding="tns:{@name}Binding">
            <soap:address location="{$endpoint}/{/package/@name}.{@name}"/>
          </wsdl:port>
        </xsl:for-each>
      </wsdl:service>
    </wsdl:definitions>
  </xsl:template>
</xsl:stylesheet>
