/*
 * Maps the car's focus decision to an integer type code and a label; toString shows both, for
 * example the label then "type -2".
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 车机决定怎么处理这个流——AUDIOFOCUS_GAIN / LOSS / LOSS_TRANSIENT / LOSS_TRANSIENT_CAN_DUCK。
 */
enum class CarAudioFocus(val type: Int, val label: String) {
    GAINED(1, "车机这边拿回焦点，手机可以接着放"),
    LOST(-1, "被车机别的应用长期占用，手机应当停下"),
    LOST_TRANSIENT(-2, "被车机别的应用暂时占用，手机应当暂停"),
    DUCK(-3, "车机别的应用要短暂出声，手机可以压低"),
    ;

    override fun toString(): String = "$label（type $type）"
}
