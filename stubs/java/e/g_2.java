package e;

import java.io.IOException;

/**
 * OkHttp 3 Callback under the name the code uses.
 */
public interface g_2 {
    void onFailure(f_2 call, IOException e);

    void onResponse(f_2 call, ai response) throws IOException;
}
