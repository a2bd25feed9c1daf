package io.github.zalroza.openhc.core.session

/** 诊断事件所属层级。 */
enum class SessionLayer { NEARBY, AUTH, DMSDP, HISIGHT, SESSION }
