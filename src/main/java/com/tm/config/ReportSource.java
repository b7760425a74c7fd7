package com.tm.config;

/**
 * Describes a report producer by its format version, source name and message header.
 */
public interface ReportSource
{
	String getFormatVersion();

	String getSourceName();

	ReportSource.MessageHeader getMetadata();

	interface MessageHeader
	{
		StringBuilder buildHeader();
	}

}
