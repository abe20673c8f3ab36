/*
 * Holds an icon's description and observer and builds a Swing ImageIcon from them on first
 * request, then caches it. During deserialization, readState takes the default fields and then a
 * width, a height and an int pixel array. A non-null array becomes an AWT image in the default RGB
 * color model, which the icon later shows.
 */
package dalrarel.icon;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.ImageIcon;

public class IconHolder implements Serializable
{
    public static final long VERSION = -962022720109015502L;
    private static final long SERIAL_VERSION = -962022720109015502L;
    private static final long serialVersionUID = SERIAL_VERSION;

    /**
     * Transient, so after deserialization it is null and getIcon rebuilds it.
     */
    private transient ImageIcon icon;

    /**
     * Set only in readState, and stays null when the stream held no pixel array.
     */
    private transient Image image;

    private ImageObserver observer;


    private String description;


    private int width = -1;


    private int height = -1;

    public static boolean enabled = false;





    /**
     * Synchronized so that callers arriving together on the first request share one cached icon.
     */
    public synchronized ImageIcon getIcon()
    {
        if (icon == null)
        {
            icon = createIcon();
        }

        return icon;
    }


    private ImageIcon createIcon()
    {
        ImageIcon icon = new ImageIcon();
        icon.setDescription(description);

        // With no image, the icon keeps the description but stays empty.
        if (image != null)
            icon.setImage(image);
        icon.setImageObserver(observer);
        return icon;
    }

    private void readObject(ObjectInputStream in) throws
            ClassNotFoundException, IOException
    {
        readState(in);
    }

    // Rebuilds the image from its width, height and ARGB pixel array.
    private void readState(ObjectInputStream in) throws
            ClassNotFoundException, IOException
    {
        // Must run first, since the default fields come before the extra width, height and array
        // in the stream.
        in.defaultReadObject();

        int w = in.readInt();
        int h = in.readInt();
        int[] bits = (int[]) in.readObject();
        if (bits!= null)
        {
            Toolkit tk = Toolkit.getDefaultToolkit();
            ColorModel cm = ColorModel.getRGBdefault();
            // The scan width w means each row takes w ints from bits, so a 16 by 16 image reads
            // 256 entries from offset 0.
            image = tk.createImage(new MemoryImageSource(w, h, cm, bits, 0, w));
        }
    }

    private void writeState(ObjectOutputStream out) throws IOException
    {
      throw new IOException("writeObject not supported");
    }

}
