package com.star.sdk.data.bean

/**
 * IP 信息，MConstant.ipInfoBean 的类型
 */
class IpInfoBean
