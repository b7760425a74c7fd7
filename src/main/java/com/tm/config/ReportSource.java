package com.tm.config;

/**
 * Describes a report producer by its format version, tag and message header.
 */
public interface ReportSource
{
	String getVersion();

	String getTag();

	ReportSource.MessageHeader getMetadata();

	interface MessageHeader
	{
		StringBuilder buildHeader();
	}

}
