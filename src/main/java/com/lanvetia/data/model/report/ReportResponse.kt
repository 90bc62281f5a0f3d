/*
 * Carries an error flag, an HTTP status code and a list of SimpleObject results.
 */
package com.lanvetia.data.model.report

import com.lanvetia.data.model.general.SimpleObject

class ReportResponse(var error : Boolean,
                     var http_response : Int,
                     var result  : List<SimpleObject>
    )
