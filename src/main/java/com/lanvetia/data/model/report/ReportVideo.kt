/*
 * Pairs a video id with a report id, both non-null strings.
 */
package com.lanvetia.data.model.report

data class ReportVideo (
var video_id : String,
var report_id : String
)
