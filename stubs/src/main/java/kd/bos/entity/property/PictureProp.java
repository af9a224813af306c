/* Stand-in for the host platform: a picture field (the picture url as text). */
package kd.bos.entity.property;

public class PictureProp extends TextProp {
}
