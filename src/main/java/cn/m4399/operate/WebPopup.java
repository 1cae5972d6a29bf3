package cn.m4399.operate;

/** The manual-review popup (pop_config type 4): the real-name form's model, shown once per uid when onlyFirst. */
public class WebPopup extends TextPopup {
}
