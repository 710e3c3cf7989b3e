package local.mgarcia.apps.babymonitor;

public final class AudioLevel {
    private byte[] buffer;
    private int length;
    private double smoothedLevel = 0;
    private double sum = 0;
    private int peak = 0;
    private int index = 0;
    private int step = 100;
    private double average;
    private float averageLevel;
    
    public void analyze(byte[] buffer, int length) 
    {
        index=0;
        peak=0;
        sum = 0;
        average = 0;
        averageLevel = 0.0f;
        
        this.length=length;
        this.buffer=buffer;
        
        for (int i=0; i<length; i+=step) 
        {
            short val=readSample(i);
            
            if (val<0) val=(short) -val;
            
            if (val>peak) peak=val;
            
            sum += val;
        }
        
        // Every 100th byte is sampled. The divisor is length/50, twice the sample count, so the
        // result is about half the mean. A length below 50 divides by zero.
        average = sum / (length/(step/2));
    }    

    public double getLevel() 
    {
        final double WEIGHT_OLD = 0.4;
        final double WEIGHT_NEW = 0.6;

        // Exponential smoothing with 0.6 on the new peak, scaled by 2700. For example, from 0 with
        // a peak of 2700, the first call returns 0.6 and the second 0.84.
        smoothedLevel = WEIGHT_OLD * smoothedLevel + WEIGHT_NEW * (((double) peak) / 2700);
        
        return smoothedLevel;
    }    
    
    // Little-endian 16-bit PCM sample
    private short readSample(int pos) {
        return (short) ( (buffer[pos+1] & 0xff) << 8 | (buffer[pos] & 0xff));
    }

    public byte[] amplify(byte[] src) 
    {
        // Gain is 10000/peak; for example, a peak of 500 gives 20. A peak of 0 (silence, or no
        // analyze yet) keeps the samples as they are. Scaled samples are clipped to the 16-bit
        // range, since the peak is measured on every hundredth byte only.
        int amplification = peak == 0 ? 1 : 10000/ peak;
        int length = src.length;

        buffer = src;
        
        for (int i=0; i<length; i+=2) 
        {
            int val=readSample(i);
            val = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, val * amplification));
            
            buffer[i]= (byte) (val & 0xff);
            buffer[i+1]= (byte) (val >> 8 & 0xff);
        }
        
        return buffer;
    }
}
