package io.github.zalroza.openhc.core.nearby
