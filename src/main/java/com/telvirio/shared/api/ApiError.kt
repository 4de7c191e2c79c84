package com.telvirio.shared.api

/** 服务器拒绝请求：message 是服务器给的错误文字。 */
class ApiError(message: String) : Exception(message)
