package com.tridium.sys.metrics;

/**
 * IMetricResource marks the schedules that count toward the licensed
 * resource metrics.
 */
public interface IMetricResource
{
}
