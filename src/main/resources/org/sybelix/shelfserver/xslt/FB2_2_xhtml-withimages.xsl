<?xml version="1.0" encoding="UTF-8"?>
<!--
  FictionBook 2.0 to XHTML in one piece. Each image is embedded as a data: URI made from the
  <binary> its href names (without the '#') and that binary's content-type.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fb="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns="http://www.w3.org/1999/xhtml"
    exclude-result-prefixes="fb">

  <xsl:key name="binary" match="fb:binary" use="@id"/>

  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="fb:FictionBook/fb:description/fb:title-info/fb:book-title"/></title>
      </head>
      <body>
        <h1><xsl:value-of select="fb:FictionBook/fb:description/fb:title-info/fb:book-title"/></h1>
        <xsl:apply-templates select="fb:FictionBook/fb:description/fb:title-info/fb:coverpage/fb:image"/>
        <xsl:apply-templates select="fb:FictionBook/fb:body"/>
      </body>
    </html>
  </xsl:template>

  <!-- Titles are headings: h1 for a body, h2 for a section, one deeper per nested section. -->
  <xsl:template match="fb:title">
    <xsl:variable name="level">
      <xsl:choose>
        <xsl:when test="count(ancestor::fb:section) &gt; 5">6</xsl:when>
        <xsl:otherwise><xsl:value-of select="count(ancestor::fb:section) + 1"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:element name="h{$level}">
      <xsl:for-each select="fb:p">
        <xsl:apply-templates/>
        <xsl:if test="position() != last()"><br/></xsl:if>
      </xsl:for-each>
    </xsl:element>
  </xsl:template>

  <xsl:template match="fb:p | fb:subtitle | fb:v | fb:text-author">
    <p><xsl:apply-templates/></p>
  </xsl:template>

  <xsl:template match="fb:section | fb:epigraph | fb:poem | fb:stanza | fb:cite">
    <div><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="fb:emphasis">
    <em><xsl:apply-templates/></em>
  </xsl:template>

  <xsl:template match="fb:strong">
    <strong><xsl:apply-templates/></strong>
  </xsl:template>

  <xsl:template match="fb:empty-line">
    <br/>
  </xsl:template>

  <xsl:template match="fb:image">
    <!-- l:href or xlink:href; substring drops a leading '#' (true() counts as 1). -->
    <xsl:variable name="href" select="string(@*[local-name() = 'href'])"/>
    <xsl:variable name="bin" select="key('binary', substring($href, 1 + starts-with($href, '#')))"/>
    <img src="data:{$bin/@content-type};base64,{translate($bin, ' &#9;&#10;&#13;', '')}"/>
  </xsl:template>

</xsl:stylesheet>
