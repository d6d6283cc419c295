package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The bytes of one resource of the program's archive, read at once or on first access. */
public final class Resource
{
    public final String path;
    private byte data[];

    public Resource(String path, boolean preloadData)
    {
        this.path = path;
        if (preloadData) {
            getData();
        }
    }

    /** The resource's bytes, or null when it does not exist. */
    public byte[] getData()
    {
        if (data == null) {
            InputStream in = Resource.class.getResourceAsStream("/" + PathUtil.normalize(path));
            if (in != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte buffer[] = new byte[1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    data = out.toByteArray();
                } catch (IOException e) {
                    data = null;
                }
            }
        }
        return data;
    }

    public void release()
    {
        data = null;
    }
}
