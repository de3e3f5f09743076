import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Object encapsulating properties of sound data
 */
public final class SoundPlayer
{
    // ************************************************************************
    // OBJECT VARIABLES
    // ************************************************************************

	// PUBLIC DATA MEMBERS

    /** Java media object */
	public Player player;

	/** Name of resource associated to this player */
	public String resourceName;

    // ************************************************************************
    // CONSTRUCTOR
    // ************************************************************************

	/** Constructor sets up encapsulation
     @param resourceName Name of resource from which media is read
     */
    public SoundPlayer(String resourceName)
    {
        this.resourceName = resourceName;
    }

    /** Loads data from given audio resource and creates player for it. Once
     a player has been created successfully, it is reused whenever the
     corresponding audio needs to be played. */
    public final boolean load()
    {
		// Clear up player initially
		player = null;

		try
		{
			// Read media resource
			InputStream in = getClass().getResourceAsStream(resourceName);

			// Get existing data
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for(int i = in.read(); i >= 0; i = in.read())
				out.write(i);

			// Convert to byte array
			byte[] buffer = out.toByteArray();

			// Close input stream
			in.close();

			// Create player
			String type;
			if(resourceName.endsWith(".wav"))
				type = "audio/X-wav";
			else if(resourceName.endsWith(".amr"))
				type = "audio/amr";
			else if(resourceName.endsWith(".mix"))
				type = "audio/x-mid";
			else
				type = "audio/midi";

			player = Manager.createPlayer(new ByteArrayInputStream(buffer), type);
		} // try

		catch(Exception e)
		{
		} // catch

		// Make sure that player was created successfully
		if(player == null)
			return(false);

		// All data was loaded successfully
		return(true);
    } // load()
}
