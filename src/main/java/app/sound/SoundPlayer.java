package app.sound;

import app.resource.ResourceReader;

import com.nokia.mid.sound.Sound;

/** Sound player using the Nokia UI functions **/

public class SoundPlayer
{

	Sound sound;
	protected byte[][] samples;

	
	/**
	 * Constructor loading the samples from the given resource
	 */
	public SoundPlayer(String resource)
	{
		load(resource);
		// Sound is created lazily and then reinitialised for each play, so one instance is reused.
		sound = null;		// created on first play
	}
	
	
	/**
	 *  Reads the samples from the given resource file.
	 * 
     * Format of resource file is as following:
     * <br>
     * nsamples, start indices, samples
     * <br>
     * where nsamples is one byte, each 2 bytes giving the start index of the sample. 
     * 
     * This is followed by the raw samples of the sounds.
	 * @param resourcePath
	 */
	protected void load(String resourcePath)
	{
		ResourceReader reader = new ResourceReader(resourcePath);
		
		// first byte is number of samples
		byte numSamples = reader.data[0];
		
    	// The count is a signed byte, so counts above 127 become negative and new byte[...]
    	// throws.
    	samples = new byte[numSamples][];	// array with samples
    	
    	// put all samples into the array
    	for (int i = 0; i < numSamples; i++){
			// get the start and end positions of the sample
     		int start = reader.unsignedShortAt(1 + (2 * i));
    		// Each sample ends where the next one starts; the last one runs to the end of the
    		// data.
    		int end;
    		// Offsets are indices into data, which already excludes the length and format header
    		// of the file.
    		if (i == numSamples - 1){
    			end = reader.data.length;			// end of array
    		} else { 
    			end = reader.unsignedShortAt(1 + (2 * (i+1)));
    		}
    		int size = end - start;
			samples[i] = new byte[size];

			// copy resource data into array
    		for (int k = 0; k < size; k++){
    			samples[i][k] = reader.data[start + k];
    		}
    	}
	}	
	
	
	/**
	 *  Just play a sample, don't care about the volume
	 * @param sample sound sample index
	 */
	public void play(byte sample)
	{
		if (sound == null){
			// Samples are passed as tone-format data; only the first Sound is constructed, later
			// calls reinit it.
			sound = new Sound(samples[sample], Sound.FORMAT_TONE);
		} else {
			sound.init(samples[sample], Sound.FORMAT_TONE);
		}
    	sound.play(1);
	}

}
