package com.quatavia.asmward.network

class VolleyError(cause: Throwable) : Exception(cause)
