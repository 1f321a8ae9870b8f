/*
 * Turns an Android bitmap, or one packed row of dot bytes repeated down the page, into rows of one
 * bit per dot and streams them to a printer connection as page-mode command bytes. printImage
 * checks alignment and margin codes, draws the image onto a white canvas as wide as the paper, and
 * converts it to a DotImage by error-diffusion dithering or a fixed threshold. printCommandData
 * builds its DotImage with barcodeToDots instead. Either path then hands off by Compression to one
 * of three senders, and each sender frames rows with its own row encoder. Senders collect bytes in
 * a CommandBuffer and write it out whenever it reaches MAX_CHUNK_SIZE, plus once at the end. All
 * members are static, and the constant arrays are the command fragments the senders share.
 */
package it.custom.printer.api.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.bluetooth.BasePrinterConnection;
import it.custom.printer.api.android.bluetooth.PrinterCommands;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.CommandBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class BitmapPrinter {
    private static final int ZERO=0;
    /**
     * Used as the top margin when a negative one is passed, and also added to the image width when
     * a custom page width is sent.
     */
    private static final int DEFAULT_MARGIN=16;
    
    /**
     * Leading byte that only sendRasterLegacy puts before its page-start command.
     */
    static final private int[] LEGACY_PREFIX = new int[] { 0x18 };
    /**
     * Flush threshold of 204800 bytes; the check runs after each whole row is appended, so one
     * write can exceed it by up to one row.
     */
    static final private int MAX_CHUNK_SIZE=200*1024;	// split print data to chunks
    /**
     * Appended after the page data when the caller asks for buffer status.
     */
    static final private int[] STATUS_REQUEST = {0x1D, 0x50, 0x00, 0x00};
    
    // Printer Start Page: 1B 2A 74 [word] 52
    static final private int[] PAGE_START = { 0x1B,0x2A,0x74    };
    /**
     * Byte that closes the page-start command after its media-type word.
     */
    static final private int[] PAGE_MODE={0x52};
    
    // Printer Set Page Mode: 1B 26 6C [word] 50 or 52
    static final private int[] PAGE_SET_MODE = { 0x1B,0x26,0x6C    };
    
    /**
     * Final byte of the set-page-mode command; sendRaster and sendRasterSkipBlank pick it or
     * ALIGN_RIGHT from their rightAlign flag.
     */
    static final private int[] ALIGN_LEFT={ 0x50    };        
    static final private int[] ALIGN_RIGHT={ 0x52    };
    
    static final private int[] WIDTH_PREFIX = { 0x1B,0x26,0x6C    };
    static final private int[] WIDTH_SUFFIX = { 0x54    };
    
    // Printer Page End: 1B 2A 62 30 4D
    static final private int[] PAGE_END={ 0x1B,0x2A,0x62,0x30,0x4D };
    
    // Printer Set Single Line Mode: 1B 2A 62 32 4D
    static final private int[] ROW_MODE_SINGLE={ 0x1B,0x2A,0x62,0x32,0x4D };
    
    // Reset Position: 1B 2A 70 00 00
    static final private int[] RESET_POSITION = {0x1B, 0x2A, 0x70};
    
    // Printer Execute Page: 58
    static final private int[] PAGE_EXECUTE = {0x58};

    // Move Y Position Start: 1B 2A 70
    static final private int[] MOVE_Y_PREFIX = {0x1B, 0x2A, 0x70};
    
    // Move Y Position End: 59
    static final private int[] MOVE_Y_SUFFIX = {0x59};
    
    // Begin Send RLE Data:         1B 2A 62
    static final private int[] RLE_BEGIN={ 0x1B,0x2A,0x62 };
        
    // End Send RLE Data:         57
    static final private int[] RLE_END={ 0x57 };
    
    // Printer Send Blank Row Data: 1B 2A 62 31 57 00
    static final private int[] BLANK_ROW = {0x1B,0x2A,0x62,0x31,0x57,0x00};
    
    // Printer Finish Page: 1B 2A 72 42
    static final private int[] PAGE_FINISH={ 0x1B,0x2A,0x72,0x42    };
    
    
    // Legacy	0x1B, 0x41
    static final private int[] RASTER_HEADER = { 0x1B, 0x41 };
    /**
     * Per-row header of the legacy path, followed by a single length byte and the row bytes.
     */
    static final private int[] RAW_ROW_HEADER = { 0x1D, 0x57 };
    
	/**
	 * Chooses the sender: NONE sends raw rows with an explicit command for each blank row, FE_RLE
	 * sends run-length-coded rows and skips blank rows with a Y move, and SINGLE_LINE uses the
	 * legacy raster stream.
	 */
	public enum Compression {
		NONE,
		FE_RLE,
		SINGLE_LINE
	}

	
    /**
     * Returns the printed height in dots, or -1 when doNotSendBlankPage is set and the converted
     * image has no dark dot; in that case nothing is written to the printer.
     */
    public static int printImage(
    		BasePrinterConnection printer,
    		Compression compression,
            Bitmap image,        			//  image object
            int mediaType,                //  media type
            int leftMargin,               //  x-axis, or 0 = left, -1 = center, -2 = right
            int alignment,        	      //  0 = original size, 1 = fit to paper width, 2 = manual width
            int imgWidth,                 //  (imgWidth) in dots, for alignment 2 only,
            int paperWidthDots, 		  // 	(paperWidthDots) in dots
    		boolean customWidth,
    	    int topMargin,                //  if you use this, the image will be printed from
                                       //      this vertical position
   		 	boolean doNotSendBlankPage,  //  if you don't want to send an empty/white page, set this
    		int bwThresholdOrDithering,     //  0 = error diffusion dithering, -1 = threshold from bwThresholdMap[0]
            int[] bwThresholdMap,        
    		boolean rightAlign,
    		boolean requestBufferStatus)
                            throws CustomException
    {

       // Set in each alignment case to the height of the bitmap actually rendered, which differs
       // from the input height when the image is scaled.
       int printedImageHeight=0;
        
        if (image==null) {
            throw new CustomException(1L,"image Null");
        }
        
        // Alignment codes: 0 keeps the original size, 1 scales to the width left after the margin,
        // 2 scales to imgWidth.
        if ((alignment<0)||(alignment>2)) {
            throw new CustomException(2L);
        }
        
        // A non-positive manual width falls back to the source width, so it must happen before the
        // range check below.
        if (alignment==2) {
            // forced imgWidth to image->getWidth()
            if (imgWidth<=ZERO) {
                imgWidth=image.getWidth();
                Logger.log("imgWidth = 0. Forced to Image Width: "+imgWidth);
            }
        }
        
        // check for manual width (calculating allowed values)
        if (alignment==2) {
            // For example, with 384-dot paper an imgWidth of 400 is rejected here, not cropped.
            if ((imgWidth<1)||(imgWidth>paperWidthDots)) {
                throw new CustomException(2L);
            }
        }
        
        // check for IMAGE_ALIGN_TO_LEFT
        if (leftMargin==0) {
            leftMargin=0;
            
            Logger.log("leftMargin = IMAGE_ALIGN_TO_LEFT. Forced to Left Margin: "+leftMargin);
        } else if (leftMargin==-1) {
            // check for IMAGE_ALIGN_TO_CENTER
            
            // calculating leftMargin
            if (alignment==0) {
                // Centering example: 384-dot paper and a 200-dot image give (384-200)/2 = 92.
                leftMargin=(paperWidthDots-image.getWidth())/2;
            } else if (alignment==1) {
                // Fit-to-width fills whatever width follows the margin, so centering or
                // right-aligning it leaves the margin at zero.
                leftMargin=0;
            } else if (alignment==2) {
                leftMargin=(paperWidthDots-imgWidth)/2;
            }
            
            Logger.log("leftMargin = IMAGE_ALIGN_TO_CENTER. Forced to Left Margin: "+leftMargin);
            
        } else if (leftMargin==-2) {
            // check for IMAGE_ALIGN_TO_RIGHT
            
            // calculating leftMargin
            if (alignment==0) {
                // Right-align example: 384-dot paper and a 200-dot image give a margin of 184; an
                // image wider than the paper gives a negative value, which the range check
                // rejects.
                leftMargin=paperWidthDots-image.getWidth();
            } else if (alignment==1) {
                leftMargin=0;
            } else if (alignment==2) {
                leftMargin=paperWidthDots-imgWidth;
            }
            
            Logger.log("leftMargin = IMAGE_ALIGN_TO_RIGHT. Forced to Left Margin: "+leftMargin);
        }
        
        // check left margin
        if ((leftMargin<ZERO) || (leftMargin>(paperWidthDots-1))) {
            // Also reached by any negative code other than -1 and -2, since those leave leftMargin
            // unchanged.
            throw new CustomException(2L);
        }
        
        if ((alignment==2) && ((imgWidth+leftMargin)>paperWidthDots)) {
            throw new CustomException(2L);
        }

        // resize image
        Bitmap outImage = null;
        int inputHeight = image.getHeight();
        int inputWidth = image.getWidth();
        int outHeight= 0;
        int outWidth = 0;
        
        switch(alignment) {
            
            case 0:
                outHeight=inputHeight;
                outWidth=inputWidth;
                
                // original size
                if ((leftMargin+outWidth)>paperWidthDots) {
                	// The canvas below is always paperWidthDots wide, so the part of an
                	// original-size image past the right edge is clipped when drawn.
                	outWidth=paperWidthDots;
                }
                
                // Every case renders onto a full paper-width bitmap, so DotImage rows always span
                // the paper and the margin ends up as leading white dots.
                outImage = Bitmap.createBitmap(paperWidthDots,outHeight,Bitmap.Config.ARGB_8888);
                Canvas canvas1 = new Canvas(outImage);
                // Painting opaque white first makes transparent source pixels count as white, not
                // as black, during the gray conversion.
                canvas1.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
                canvas1.drawBitmap(image,leftMargin,0,null);
                printedImageHeight=outHeight;
                break;
                
            case 1:
                // fit to the paper width left after the margin
                outWidth = paperWidthDots-leftMargin;
                // Keeps the aspect ratio with integer division; for example 384-dot paper, margin
                // 0 and an 800x600 source give 384*600/800 = 288 rows.
                outHeight=outWidth*inputHeight/inputWidth;
                
                outImage = Bitmap.createBitmap(paperWidthDots,outHeight,Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(outImage);
                canvas2.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
                // With filtering off the scaling picks nearest pixels and does not blend
                // neighbours.
                Bitmap fitImage = Bitmap.createScaledBitmap(image,outWidth,outHeight,false);
                canvas2.drawBitmap(fitImage,leftMargin,0,null);
                // The scaled copy is only needed for the draw call, so its pixel memory is freed
                // straight away.
                fitImage.recycle();
                printedImageHeight=outHeight;
                break;
                
            case 2:
                outWidth = imgWidth;
                outHeight=outWidth*inputHeight/inputWidth;

                // crop it? (should not get here)
                if (outWidth>paperWidthDots) {
                    // The range checks above already keep imgWidth within the paper width.
                    outWidth=paperWidthDots;
                }
                
                outImage = Bitmap.createBitmap(paperWidthDots,outHeight,Bitmap.Config.ARGB_8888);
                Canvas canvas4 = new Canvas(outImage);
                canvas4.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
                Bitmap scaledImage = Bitmap.createScaledBitmap(image,outWidth,outHeight,false);
                canvas4.drawBitmap(scaledImage,leftMargin,0,null);
                scaledImage.recycle();
                printedImageHeight=outHeight;
                break;
        
        }
        
        Logger.log("New Output Image : "+outImage.getWidth()+" x "+outImage.getHeight());
        Logger.log("Left Margin: "+leftMargin);
        
        DotImage outImageBW = null; 
       
        // 0 selects Floyd-Steinberg dithering at a fixed threshold of 128; -1 uses
        // bwThresholdMap[0] as a hard threshold; any other value throws.
        if (bwThresholdOrDithering==0) {
        	// Use Floyd-Steinberg error diffusion dithering
            outImageBW = ditherFloydSteinberg(outImage,doNotSendBlankPage);
        } else if (bwThresholdOrDithering==-1) {
                // Use BW Threshold from user
                outImageBW = thresholdDither(outImage,doNotSendBlankPage,bwThresholdMap[0]);
        } else {
            // wrong value?
            throw new CustomException(2L);
        }
        
        Logger.log("Converted to BW");
        
        // Both converters return null only when blank-page dropout is on and no pixel fell at or
        // below the threshold.
        if ((doNotSendBlankPage==true) && (outImageBW==null)) {
        	// Image Totally white, do not send to printer.
            Logger.log("Image totally white");
            return -1;
        }
        
        Logger.log("Start send data to printer");

        // outImage is passed only for its width and height; the dot data comes from outImageBW.
        if (compression==Compression.NONE) {
        	Logger.log("Compression : NONE");
        	sendRasterSkipBlank(printer,outImage, outImageBW, mediaType, customWidth, topMargin, rightAlign);
        } else if (compression==Compression.FE_RLE) {
        	Logger.log("Compression : FE-RLE");
        	sendRaster(printer,outImage, outImageBW, mediaType, customWidth, topMargin, rightAlign);
        } else if (compression==Compression.SINGLE_LINE) {
        	Logger.log("Compression : NONE (SINGLE LINE)");
        	sendRasterLegacy(printer,outImage, outImageBW, mediaType, customWidth, topMargin);
        }
        
        // Written after the page-finish bytes, so the printer receives it once the whole page has
        // been sent.
        if (requestBufferStatus==true) {
        	printer.write(ByteUtils.toBytes(STATUS_REQUEST));
		}
        
        // The paper-width canvas is freed only after all senders have finished with it.
        outImage.recycle();
        Logger.log("End send data to printer");

        // Image printed OK
        return printedImageHeight;
        
    }
    
    /**
     * commandData is one row of packed dots, 8 dots per byte, and it is repeated printHeight
     * times; this method returns nothing and has no blank-page check.
     */
    public static void printCommandData(
    		BasePrinterConnection printer,
    		Compression compression,
    		CommandBuffer commandData, 
    		int mediaType, 
    		int printHeight, 
    		int leftMargin, 
    		int paperWidthDots, 
    		boolean customWidth, 
    		int topMargin, 
    		boolean rightAlign,
    		Boolean requestBufferStatus) throws CustomException {
    	
    	if(commandData==null) {
            throw new CustomException(10L,"Data Null");
    	}
    	
        if (leftMargin==0) {
        	leftMargin=0;
            Logger.log("leftMargin = IMAGE_ALIGN_TO_LEFT. Forced to Left Margin: "+leftMargin);
        } else if (leftMargin==-1) {
        	// Width in dots is size*8; for example 20 bytes are 160 dots, which center on 384-dot
        	// paper at (384-160)/2 = 112.
        	leftMargin=(paperWidthDots-(commandData.size()*8))/2;
            Logger.log("leftMargin = IMAGE_ALIGN_TO_CENTER. Forced to Left Margin: "+leftMargin);
        } else if (leftMargin==-2) {
        	leftMargin=paperWidthDots-(commandData.size()*8);
            Logger.log("leftMargin = IMAGE_ALIGN_TO_RIGHT. Forced to Left Margin: "+leftMargin);
        }
        
        // check left margin
        if ((leftMargin<ZERO) || (leftMargin>(paperWidthDots-1))) {
            // Like printImage, a negative margin code other than -1 and -2 ends up here.
            throw new CustomException(2L);
        }
        
        int outImageHeight=printHeight;
        // Logged size only; the bitmap below uses the same numbers so the senders see the right
        // row count and width.
        int outImageWidth=commandData.size()*8+leftMargin;
        
        Logger.log("New Output Image : "+outImageWidth+" x "+outImageHeight);
        Logger.log("Left Margin: "+leftMargin);
        
        // The margin is applied by shifting whole bytes, so it is rounded down to a multiple of 8
        // dots.
        DotImage outImageBW=barcodeToDots(commandData, printHeight, leftMargin);
        Logger.log("Converted to BW");
        
        // Fake Image
        Bitmap outImage = Bitmap.createBitmap(outImageWidth,outImageHeight,Bitmap.Config.ARGB_8888);

        // The blank bitmap is never drawn on; the senders read only its height and width.
        Logger.log("Start send data to printer");
        
        if (compression==Compression.NONE) {
        	Logger.log("Compression : NONE");
        	sendRasterSkipBlank(printer,outImage, outImageBW, mediaType, customWidth, topMargin, rightAlign);
        } else if (compression==Compression.FE_RLE) {
        	Logger.log("Compression : FE-RLE");
        	sendRaster(printer, outImage, outImageBW, mediaType, customWidth, topMargin, rightAlign);
        } else if (compression==Compression.SINGLE_LINE) {
        	Logger.log("Compression : NONE (SINGLE LINE)");
        	sendRasterLegacy(printer, outImage, outImageBW, mediaType, customWidth, topMargin);
        }
        
        if (requestBufferStatus==true) {
        	printer.write(ByteUtils.toBytes(STATUS_REQUEST));
		}
        
        Logger.log("End send data to printer");
    
    }
    
    
    
    // Floyd-Steinberg error diffusion
    // Returns null if colorDropout is set and the image is totally white
    public static DotImage ditherFloydSteinberg(Bitmap image, boolean colorDropout) {
    	
    	// Each pixel's gray level takes on error spread from neighbours already processed and is
    	// then compared with 128; dark results set one bit in a packed byte, most significant bit
    	// for the leftmost of each group of 8 pixels.
    	DotImage imageOut;
		int width = image.getWidth();
		int height = image.getHeight();

		Logger.log("Create imageOutColors");
		imageOut = new DotImage(width,height);
		Logger.log("Create imageOutColors End");
		
		// dErr holds the error of the current row [0] and of the next row [1]

		Logger.log("Create dErr");
		// Column x holds the error owed to the current row at index 0 and to the next row at index
		// 1.
		int[][] dErr = new int[width][2];
		for (int i = 0;i < width;i++)
			{
				dErr[i][1] = 0;
				dErr[i][0] = 0;
			}
		Logger.log("Create dErr End");

		int threshold = 128;
		Logger.log("Threshold: "+threshold);

		int inGray;
		int outG;
		int errValue;
		
		// Copies the raw pixels, assuming 4 bytes per pixel as ARGB_8888 gives; rows are addressed
		// by getRowBytes so any row padding is skipped.
		ByteBuffer buffer = ByteBuffer.allocate(height*image.getRowBytes());
		image.copyPixelsToBuffer(buffer);
		byte[] imageBuffer = buffer.array();

		int outputPos = 0;
		int absPos = 0;
		int c = 0;
		
		boolean colorDetected = false;
		
		int bwXPos = 0;

		Logger.log("Start Dithering");

		for (int y = 0;y < height;y++) {
			
			// Line Relative!
			absPos = y*image.getRowBytes();
			
			// Bit mask for the current pixel inside the output byte: 128, 64, ... 1, then a new
			// byte starts.
			bwXPos = 128;	// B&W current pixel
			
			c = 0;
			
			outputPos = 0;
			
			// Reset the buffer
			for (int i = 0;i < width;i++)
			{
				// Moves the error gathered for this row into the current slot and clears the
				// next-row slot before the row is scanned.
				dErr[i][0] = dErr[i][1];
				dErr[i][1] = 0;
			}
			
			for(int x = 0;x < width;x++) {

				// Gray Image, 4 bytes per pixel
				inGray = toGray(imageBuffer[x*4 + absPos],imageBuffer[x*4 + 1 + absPos],imageBuffer[x*4 + 2 + absPos]);
				
				// only pixels that are not already totally black or white get the error
				if ((inGray!=0) && (inGray!=255)) {
					// Pure black or pure white pixels keep their exact value, so solid areas stay
					// solid without speckle from nearby error.
					inGray += dErr[x][0];	
				}
				
				// Example: a gray of 100 is dark, sets the bit and leaves an error of 100 to
				// spread; a gray of 200 is white and leaves an error of -55.
				if (inGray <= threshold) {
					c |= bwXPos;
					outG = 0;
					colorDetected = true;
				} else {
					outG = 255;
				}

				// inGray can leave 0..255 after error is added, so the error can be larger than
				// one pixel's range.
				errValue = inGray - outG;
				bwXPos >>=1;
				// Once 8 pixels are packed the byte is stored only if it has ink; all-white bytes
				// just advance the column, so the row stays unset where it is blank.
				if (bwXPos==0) {
					if (c!=0) {
						imageOut.set(outputPos++,y,c);
					} else {
						outputPos++;
					}

					c=0;
					bwXPos=128;
				}
				
				// Spread the error to nearby pixels
				// some pixels to left and right of those on the next line
				if (x < width-1) {
					// The shift by 4 divides by 16 rounding down; an error of 100 gives 43 right,
					// 18 below-left, 31 below and 6 below-right.
					dErr[x+1][0] += (errValue * 7) >> 4;    // 7/16 pixel to the right, Floyd & Steinberg
				}
				
				if ((x > 0) && (y < height-1)) {
					dErr[x-1][1] += (errValue * 3) >> 4;    // 3/16 pixel below left
				}
				
				if (y < height-1) {
					dErr[x][1] += (errValue * 5) >> 4;      // 5/16 pixel below
				}
				    
				if ((x < width-1) && (y < height-1)) {
					dErr[x+1][1] += (errValue * 1) >> 4;      // 1/16 pixel below right
				}
			
			}

			// Flushes a partly filled last byte when the width is not a multiple of 8; its unused
			// low bits stay clear.
			if (c!=0) {
				imageOut.set(outputPos++,y,c);
			}						
		
        }
		
		Logger.log("End Dithering");
    	
    	// Try to free some mem...
    	System.gc();
    	
        // With dropout off, an all-white image still comes back as a DotImage whose rows hold no
        // bytes, and the senders treat those as blank rows.
        if ((colorDropout==true) && (colorDetected == false)) {
        	return null;
        } else {
        	return imageOut;
        }
    }
    
    // Fixed threshold
    // Returns null if colorDropout is set and the image is totally white
    public static DotImage thresholdDither(Bitmap image, boolean colorDropout, int threshold) {
    	
    	// Same bit packing as ditherFloydSteinberg, but each pixel is compared on its own with the
    	// caller's threshold and no error is carried over.
    	DotImage imageOut=null;
    	int c;

		int width = image.getWidth();
		int height = image.getHeight();

		Logger.log("Create imageOutColors");
		imageOut = new DotImage(width,height);
		Logger.log("Create imageOutColors End");
		
		Logger.log("Threshold: "+threshold);
		
		// Same buffer layout as the dithering path: 4 bytes per pixel and rows getRowBytes apart.
		ByteBuffer buffer = ByteBuffer.allocate(height*image.getRowBytes());
		image.copyPixelsToBuffer(buffer);
		byte[] imageBuffer = buffer.array();
		
		int inGray;
		int pos=0;
		int bwXPos=0;
		
		int outputPos=0;
		
		boolean colorDetected=false;
		
		Logger.log("Start Dithering Threshold");

		for (int y = 0;y < height;y++) {
			
			c=0;
			outputPos=0;
			
			// Mask for the leftmost pixel of each byte; it is reset at the start of every row, so
			// rows always begin on a byte boundary.
			bwXPos=128;
			
			// Line Relative
			pos = y*image.getRowBytes();
			
			for(int x = 0;x < width;x++) {
				
				// Gray Image, 4 bytes per pixel
				inGray = toGray(imageBuffer[pos + x*4],imageBuffer[pos+x*4+1],imageBuffer[pos+x*4+2]);
				
				// The comparison includes equality, so a threshold of 0 marks only pure black, and
				// 255 marks every pixel.
				if (inGray <= threshold) {
					c |= bwXPos;
					colorDetected=true;
				}
				
				bwXPos>>=1;

				// All-white bytes are skipped but still counted, so the columns that are set stay
				// at their true byte positions.
				if (bwXPos==0) {
					if (c!=0) {
						imageOut.set(outputPos++,y,c);
					} else {
						outputPos++;
					}
					
					c=0;
					bwXPos=128;
				}
					
			}
			
			// Stores the partial final byte for widths that are not a multiple of 8.
			if (c!=0) {
				imageOut.set(outputPos++,y,c);
			}
		
        }

		Logger.log("End Dithering Threshold");
    
    	// Try to free some mem...
        System.gc();
        
        // Returns null only when dropout is requested and the image is entirely above the
        // threshold.
        if ((colorDropout==true) && (colorDetected == false)) {
        	return null;
        } else {
        	return imageOut;
        }

        
    }
    
    
    /**
     * Copies byte x of commandData into byte column x+leftMargin/8 of every row, so all rows are
     * identical; for example a margin of 112 shifts by 14 bytes and a margin of 13 by 1 byte.
     */
    public static DotImage barcodeToDots(CommandBuffer commandData, int height, int leftMargin) {
    	DotImage imageOut;
    	int b=0;
		
		// Width is in dots: the data's dots plus the margin.
		int width = commandData.size()*8+leftMargin;
		Logger.log("Create imageOutColors");
		imageOut = new DotImage(width,height);
		Logger.log("Create imageOutColors End");
		
		Logger.log("Start Dithering Barcode");
		
		int baseX = leftMargin/8;
		
		int commandSize = commandData.size();
		
		// Copy the real Bitbuffer to the DotImage
		for (int x = 0;x < commandSize;x++) {
			b=ByteUtils.toUnsigned(commandData.byteAt(x));

			for (int y = 0;y < height;y++) {
				// Bytes are copied unchanged, with 0 included, so a zero byte is passed to set
				// like any other value.
				imageOut.set(x+baseX,y,b);
			}
		}
			
		Logger.log("End Dithering Barcode");
		
        return imageOut;
    }
    
    /**
     * The arguments are the first three bytes of each 4-byte pixel, taken as blue, green, red; the
     * result is in 0..255.
     */
    public static int toGray(Byte pixBlue, Byte pixGreen, Byte pixRed) {
    	int b=0,g=0,r=0;

    	b=ByteUtils.toUnsigned(pixBlue);
    	g=ByteUtils.toUnsigned(pixGreen);
    	r=ByteUtils.toUnsigned(pixRed);

        // Equal channels are already gray, so the value is returned exactly with no rounding.
        if ((r==g) && (g==b)) {
        	return b;
        } else {
        	// Weighted sum truncated toward zero; for example red 200, green 100 and blue 50 give
        	// 60 + 59 + 5.5 = 124.
        	return (int)((r * 0.3) + (g *.59) + (b * 0.11));
        }
    
    }
    
    /**
     * Header order: init, page start with media type, page mode with page height and alignment,
     * optional width, single-line mode, Y move to the top margin, position reset, execute; then
     * one run-length-coded command per inked row, and page end and finish in the last write.
     */
    public static void sendRaster(
    		BasePrinterConnection printer,
    		Bitmap image, 
    		DotImage imageBW, 
    		int mediaType, 
    		boolean customWidth, 
    		int topMargin,
    		boolean rightAlign) throws CustomException
    {
        CommandBuffer localBuffer = new CommandBuffer();
        int imageHeight = 0;
        
        // Any negative top margin, not only -1, selects the 16-dot default.
        if (topMargin<0) {
            // Default
            topMargin=DEFAULT_MARGIN;
        }
        
        // The declared page height includes the top margin so the last row still fits on the page.
        imageHeight=image.getHeight()+topMargin;

        localBuffer.append(PrinterCommands.INIT);

        localBuffer.append(PAGE_START);
        localBuffer.appendWord(mediaType);
        
        // PrintPageMode
        localBuffer.append(PAGE_MODE);

        // Set Page Mode
        localBuffer.append(PAGE_SET_MODE);
        localBuffer.appendWord(imageHeight);
        // rightAlign selects only the final byte of the page-mode command; the bitmap itself is
        // not shifted.
        if (rightAlign) {
            localBuffer.append(ALIGN_RIGHT);
        } else {
            localBuffer.append(ALIGN_LEFT);
        }

        // Custom width is the bitmap width plus 16 dots, sent as a second page-mode command ending
        // in 0x54.
        if (customWidth) {
            localBuffer.append(WIDTH_PREFIX);
            localBuffer.appendWord(image.getWidth()+DEFAULT_MARGIN);
            localBuffer.append(WIDTH_SUFFIX);        
        }
        // Switches to single-line row mode before any row data is sent.
        localBuffer.append(ROW_MODE_SINGLE);
 
        localBuffer.append(MOVE_Y_PREFIX);
        localBuffer.appendWord(topMargin);
        localBuffer.append(MOVE_Y_SUFFIX);
        
        // Reset Position
        localBuffer.append(RESET_POSITION);
        localBuffer.appendWord(ZERO);
        
        // Page Execute
        localBuffer.append(PAGE_EXECUTE);
        
        int blankRows=0;
        
        CommandBuffer rleRowData;
        
        Logger.log("Send GAM Page");
        
        for(int y = 0;y < image.getHeight();y++)
        {
            rleRowData = encodeRleRow(imageBW, y);
            
            // Blank rows send nothing and are only counted; rows after the last inked one are
            // never sent.
            if (rleRowData == null)
            {
                blankRows++;
                continue;
            } else
            {
                if (blankRows!=0)
                {
                    // Set Y Pos
                    localBuffer.append(MOVE_Y_PREFIX);
                    // The move is absolute and includes the top margin; for example a 16-dot
                    // margin with rows 3..9 blank jumps to 26 before row 10.
                    localBuffer.appendWord(y+topMargin);
                    localBuffer.append(MOVE_Y_SUFFIX);
                    blankRows=0;
                }
                localBuffer.append(rleRowData);
            }
            // Flushing only between rows means a row's header and data are never split across
            // writes.
            if (localBuffer.size() >= MAX_CHUNK_SIZE)
            {
            	printer.write(localBuffer.toByteArray());

            	// After sending the data, we can reset our temp storage
            	localBuffer.reset();
            }
        }
        
        Logger.log("Send GAM Page End");
        
        // Page End
        localBuffer.append(PAGE_END);
                
        // print this
        localBuffer.append(PAGE_FINISH);

        // Always written, even when the loop just flushed, so page end and finish arrive in every
        // case.
        printer.write(localBuffer.toByteArray());
    }
    
    /**
     * Same page header as sendRaster but without single-line mode and with a page-end command
     * ahead of the Y move; rows are sent uncompressed, and every blank row is sent as its own
     * blank-row command, so the printer moves down one row per image row.
     */
    public static void sendRasterSkipBlank(
    		BasePrinterConnection printer,
    		Bitmap image, 
    		DotImage imageBW,
    		int mediaType, 
    		boolean customWidth, 
    		int topMargin,
    		boolean rightAlign
    		) throws CustomException
    {
        CommandBuffer localBuffer = new CommandBuffer();
        
        int blankRows=0;
        int pageHeight = 0;
        
        if (topMargin<0) {
            // Default
            topMargin=DEFAULT_MARGIN;
        }
        
        pageHeight=image.getHeight()+topMargin;

        // The default top margin and the page height follow the same rules as in sendRaster.
        localBuffer.append(PrinterCommands.INIT);

        localBuffer.append(PAGE_START);
        localBuffer.appendWord(mediaType);
        
        // PrintPageMode
        localBuffer.append(PAGE_MODE);
        
        // Set Page Mode
        localBuffer.append(PAGE_SET_MODE);
        localBuffer.appendWord(pageHeight);
        
        if (rightAlign) {
            localBuffer.append(ALIGN_RIGHT);
        } else {
            localBuffer.append(ALIGN_LEFT);
        }

        if (customWidth) {
            localBuffer.append(WIDTH_PREFIX);
            localBuffer.appendWord(image.getWidth()+DEFAULT_MARGIN);
            localBuffer.append(WIDTH_SUFFIX);
        }

        // Page End
        localBuffer.append(PAGE_END);
        
        // Move On Y ?
        localBuffer.append(MOVE_Y_PREFIX);
        localBuffer.appendWord(topMargin);
        localBuffer.append(MOVE_Y_SUFFIX);
        
        // Reset Position
        localBuffer.append(RESET_POSITION);
        localBuffer.appendWord(ZERO);

        // Page Execute
        localBuffer.append(PAGE_EXECUTE);
        
        CommandBuffer rawRowData;
        
        Logger.log("Send GAM Page");
        
        for(int y = 0;y < image.getHeight();y++)
        {
            rawRowData = encodeRawRow(imageBW, y);
            
            // Blank rows here are sent, not skipped, so blankRows is reset and never counted.
            if (rawRowData == null)
            {
                // Blank row
                localBuffer.append(BLANK_ROW);
                blankRows=0;
                continue;
            } else
            {
                if (blankRows!=0)
                {
                    // Set Y Pos
                    localBuffer.append(MOVE_Y_PREFIX);
                    localBuffer.appendWord(y+topMargin);
                    localBuffer.append(MOVE_Y_SUFFIX);
                    blankRows=0;
                }
                localBuffer.append(rawRowData);
            }
            // Flushes only between rows, with the same 204800-byte threshold as the other senders.
            if (localBuffer.size() >= MAX_CHUNK_SIZE)
            {
            	printer.write(localBuffer.toByteArray());
            	
            	// After sending the data, we can reset our temp storage
            	localBuffer.reset();
            }
        }
        
        Logger.log("Send GAM Page End");
        
        
        // End Page
        localBuffer.append(PAGE_END);

        // The finish command goes out in the last write, after the closing page-end command.
        localBuffer.append(PAGE_FINISH);
        printer.write(localBuffer.toByteArray());
    }
    
    /**
     * Older stream: a 0x18 prefix, page start, then a raster header whose two bytes give the
     * starting gap, followed by rows framed by encodeRawRowWithLength; no page-end or finish
     * command is appended.
     */
    public static void sendRasterLegacy(
    		BasePrinterConnection printer,
    		Bitmap image, 
    		DotImage imageBW, 
    		int mediaType, 
    		boolean customWidth,
            int topMargin) throws CustomException {
    
        CommandBuffer localBuffer = new CommandBuffer();
        
        if (topMargin<0) {
            // Default
            topMargin=DEFAULT_MARGIN;
        }

        // Only this sender writes the legacy prefix, and it sends no separate init command.
        localBuffer.append(LEGACY_PREFIX);
        localBuffer.append(PAGE_START);
        localBuffer.appendWord(mediaType);
        localBuffer.append(PAGE_MODE);
        
        // normal raster data
        localBuffer.append(RASTER_HEADER);
        // Two bytes, high byte first; for example a top margin of 300 is sent as 0x01 then 0x2C.
        localBuffer.appendByte((topMargin>>8)&0xFF);
        localBuffer.appendByte(topMargin&0xFF);

        int blankRows=0;
        CommandBuffer rawRowData = null;
        
        Logger.log("Send Data");
        for(int y = 0;y < image.getHeight();y++)
        {
            rawRowData = encodeRawRowWithLength(imageBW, y);
            if (rawRowData == null)
            {
                // Blank rows are counted, and nothing is sent for rows after the last inked one.
                blankRows++;
                continue;
            } else
            {
                if (blankRows!=0)
                {
                    // Seek past the blank rows
                    // Raster Data
                    localBuffer.append(RASTER_HEADER);
                    // The gap is sent as a row count, high byte first, before the next inked row;
                    // for example 7 blank rows give 0x00 0x07.
                    localBuffer.appendByte((blankRows>>8)&0xFF);
                    localBuffer.appendByte(blankRows&0xFF);
                    blankRows=0;
                }
                localBuffer.append(rawRowData);
            }
            
            // Flushing happens only on whole-row boundaries.
            if (localBuffer.size() >= MAX_CHUNK_SIZE)
            {
            	printer.write(localBuffer.toByteArray());

            	// After sending the data, we can reset our temp storage
            	localBuffer.reset();
            }
            
        }

        Logger.log("Send Data End");
        
        // Writes whatever is left, which may be empty when the last row filled a chunk exactly.
        printer.write(localBuffer.toByteArray());

    }
    
    /**
     * Returns null for a row with no stored byte; otherwise it codes bytes 0..last, sending a lone
     * byte as itself and a run of equal bytes as value, value, count.
     */
    public static CommandBuffer encodeRleRow(DotImage imageBW, int rowNum) {
    	CommandBuffer resultRLE = new CommandBuffer();
    	CommandBuffer toEncode = new CommandBuffer();
    	
    	// -1 marks that no byte has been read yet in this row.
    	int prevC = -1;
    	int countC = 0;
		int value = -1;
		int encodedLength = 0;
		
		// A row whose last is -1 was never set, so the caller treats it as blank.
		if (imageBW.rows[rowNum].last==-1) {
		    return null;
		}
		
		// Bytes after the last stored one are white and are not sent; the printer's row is shorter
		// than the paper.
		int maxPos = imageBW.rows[rowNum].last+1;
		
		int pos = 0;
		
		for(pos=0;pos<maxPos;pos++) {
			value = imageBW.rows[rowNum].bytes[pos];
			
		    if (prevC == -1)
		    {
		        prevC = value;
		        countC = 1;
		    } else if (prevC == value && countC < 250)    // limit run length
		    {
		        // Runs are capped at 250; for example 300 equal bytes become value value 250
		        // followed by value value 50.
		        countC++;
		    } else if (countC == 1)
		    {
		        // single byte flush
		        toEncode.appendByte(prevC);
		        // A lone byte costs one output byte, so it is not turned into a 3-byte run.
		        prevC = value;
		        countC = 1;
		        encodedLength++;
		    } else
		    {
		        // run flush
		        toEncode.appendByte(prevC);
		        // A run of two also takes this 3-byte form; for example 3C 3C 3C 00 becomes 3C 3C
		        // 03 followed by 00.
		        toEncode.appendByte(prevC);
		        toEncode.appendByte(countC);
		        prevC = value;
		        countC = 1;
		        encodedLength += 3;
		    }
		}
		// The loop leaves the last byte or run pending, so it is flushed here; maxPos is at least
		// 1, so prevC has been set by now.
		if (countC == 1)
		{
			toEncode.appendByte(prevC);
		    // Single byte flush
		    encodedLength++;
		} else
		{
			toEncode.appendByte(prevC);
		    toEncode.appendByte(prevC);
		    toEncode.appendByte(countC);
		    encodedLength += 3;
		}

		resultRLE.append(RLE_BEGIN);
		// encodedLength counts exactly the bytes added to toEncode, so the word gives the coded
		// length, which is 4 in the example above.
		resultRLE.appendWord(encodedLength);
		resultRLE.append(RLE_END);
		
		resultRLE.append(toEncode);
		
		return resultRLE;
    
    }

    /**
     * Same framing as encodeRleRow but with the row bytes 0..last copied unchanged; returns null
     * for a blank row.
     */
    public static CommandBuffer encodeRawRow(DotImage imageBW, int rowNum) {
    	CommandBuffer result = new CommandBuffer();
    	CommandBuffer toEncode = new CommandBuffer();
    	
    	int maxPos=0;
    	int pos=0;
		
		// A blank row gives null, which sendRasterSkipBlank answers with a blank-row command.
		if (imageBW.rows[rowNum].last==-1) {
		    return null;
		}
		
		maxPos = imageBW.rows[rowNum].last+1;
		
		// No RLE here
		for(pos=0;pos<maxPos;pos++) {
			// Bytes between set columns are copied as they are stored, so gaps inside the row are
			// sent too.
			toEncode.appendByte(imageBW.rows[rowNum].bytes[pos]);
		}
		
        result.append(RLE_BEGIN);
        // The length word is the raw byte count, that is last+1.
        result.appendWord(toEncode.size());
        result.append(RLE_END);	
		
		result.append(toEncode);
		
		return result;
    
    }
    
    /**
     * Legacy row framing: header 1D 57, one length byte, then the raw bytes 0..last; returns null
     * for a blank row.
     */
    public static CommandBuffer encodeRawRowWithLength(DotImage imageBW, int rowNum) {
    	CommandBuffer result = new CommandBuffer();
    	CommandBuffer toEncode = new CommandBuffer();
    	
    	int maxPos=0;
    	int pos=0;
		
		if (imageBW.rows[rowNum].last==-1) {
		    return null;
		}
		
		maxPos = imageBW.rows[rowNum].last+1;
		
		for(pos=0;pos<maxPos;pos++) {
		    toEncode.appendByte(imageBW.rows[rowNum].bytes[pos]);
		}
		
        result.append(RAW_ROW_HEADER);
        // The length is sent as a single byte, unlike the word used by the other two encoders.
        result.appendByte(toEncode.size());
        
		result.append(toEncode);
		
		return result;
    
    }

	/**
	 * Returns a new bitmap carrying the losses of encoding in the given format and quality, by
	 * compressing to memory and decoding the bytes again; the original bitmap is left as it is.
	 */
	@SuppressWarnings("resource")
	public static Bitmap compressBitmap(Bitmap originalImage, Bitmap.CompressFormat format, int quality)
	{
	        ByteArrayOutputStream out = new ByteArrayOutputStream();

	        originalImage.compress(format, quality, out);

	        byte[] byteArray = out.toByteArray();

	        // BitmapFactory returns null when it cannot decode the bytes, so callers get null in
	        // that case.
	        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}
}
