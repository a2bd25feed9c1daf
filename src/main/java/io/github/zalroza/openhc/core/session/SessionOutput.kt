package io.github.zalroza.openhc.core.session

/** 核心要求壳层执行的动作或发出的事件的标记。 */
sealed interface SessionOutput
