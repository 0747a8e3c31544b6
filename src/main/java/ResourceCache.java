import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Resource Manager (RM) — handles loading, caching, and managing game assets
 * (images, sounds, localized strings) from JAR resources.
 * Resources are organized into slots with variant indexing for dynamic lookup
 * based on the current values of the variant dimensions.
 */
public abstract class ResourceCache implements IntConstants, GameConstants
{
	/** Total number of fixed resource entries. */
	private static final int fixedCount;

	/** Total number of slots available for on-demand resource loading. */
	private static final int dynamicCount;

	/** Number of extra slots handed out by allocate(). */
	private static int allocatedCount;

	/** True after init() has completed. */
	private static boolean initialized;

	/** Per-slot flags: bit 0 = keep raw data, bit 1 = keep decoded object;
	 *  bits 2-3 = marked by markSlot(), evicted on load unless the matching low bit is set. */
	private static byte[] slotFlags;

	/** Resource file paths — one entry per JAR resource file (group). */
	private static String[] resourcePaths;

	/** Prefix sums of entry counts per resource file; marks the slot where each file begins. */
	private static int[] streamBounds;

	/** Type code per resource entry: 1=Image, 2-4=int array, 5=String, other=raw bytes. */
	private static byte[] resourceKinds;

	/** Raw byte data cached per dynamic slot; null when evicted from memory. */
	private static byte[][] dataCache;

	/** Decoded object cache (Image, String, int[]) for display use. Index = slot. */
	private static Object[] objectCache;

	/** Maps resource handles → actual slot indices after variant resolution.
	 *  Updated by updateSlots() when dimension values change. */
	private static int[] slotIndexes;

	/** Slot number the open stream is positioned at. */
	private static int streamPos;

	/** Shared DataInputStream for sequential loading from the current JAR file. */
	private static DataInputStream stream;

	/** Number of values per variant dimension — determines lookup table sizes and flattening. */
	private static byte[] dimensionSizes;

	/** Current selected value for each variant dimension. */
	private static byte[] currentValues;

	/** Variant lookup tables mapping flattened dimension indices → actual resource ordinal. */
	private static byte[][] variantTables;

	/** For each variant-dependent resource: list of which dimensions it depends on.
	 *  Used to compute index = Σ(value[dim] × product_of_sizes_so_far). */
	private static byte[][] variantIndex;

	/** Starting slot offset for each loaded resource entry. slotStart[n+1]-slotStart[n]
	 *  gives the number of variant slots occupied by entry n. */
	private static int[] slotStart;

	/** Maps each dynamic-pool slot index back to its originating resource index (for decoding). */
	private static int[] slotOwner;

	/** Reusable buffer for dimension value copies during index computation. */
	private static byte[] scratch;

	/**
	 * Only the start of "/header" is read here. The stream is left open at the first resource
	 * definition, and init() continues from that exact position.
	 */
	static
	{
		// Static initializer: reads entry counts and dimension sizes from the header

		int i, j;

		try
		{
			// Load resource manager header — reads total fixed entries, pool sizes, and dimension info

			stream = new DataInputStream("/header".getClass().getResourceAsStream("/header"));

			// The first int is the number of fixed resource entries, and the second is the size of
			// the dynamic slot pool.
			i = stream.readInt();
			j = stream.readInt();

			// Read the number of variant dimensions, then read each dimension's size
			dimensionSizes	= new byte[stream.readUnsignedByte()];
			currentValues 	= new byte[dimensionSizes.length];
			scratch 		= new byte[dimensionSizes.length];

			for (int k = -1; ++k < dimensionSizes.length;)
				dimensionSizes[k] = (byte)stream.readUnsignedByte();
		}
		catch (Exception e)
		{
			// On failure, leave both counts at zero (no resources available)
			i = j = 0;
		}

		fixedCount = i;
		dynamicCount = j;
	}

	/**
	 * Initializes the resource manager: verifies no double-init, reads the remaining
	 * header data, computes the slot layout from the variant tables, and reads the
	 * JAR resource file list.
	 */
	public static void init()
	{
		// A second init would find the header stream already consumed.
		if (initialized)
			throw new RuntimeException("RM already initialized");

		int i, j, k, slot;

		try
		{
			Class.forName("IntConstants");

			// Read resource list header and build all lookup tables and pointer indices
			resourceKinds = new byte[fixedCount];
			slotStart = new int[fixedCount + 1];
			slotOwner = new int[dynamicCount];
			// Only slotFlags, objectCache and slotIndexes get room for allocated slots, while
			// dataCache and slotOwner cover only the dynamic pool. allocate() must run before init
			// for its slots to exist.
			slotFlags = new byte[dynamicCount + allocatedCount];
			dataCache = new byte[dynamicCount][];
			objectCache = new Object[dynamicCount + allocatedCount];
			slotIndexes = new int[fixedCount + dynamicCount + allocatedCount];
			variantTables = new byte[fixedCount][];
			variantIndex = new byte[fixedCount][];

			// Iterate through all resource definitions and compute their slot layout
			for (slotStart[i = 0] = slot = fixedCount; i < fixedCount; slotStart[++i] = slot)
			{
				// k = number of dimension combinations, count = highest ordinal used
				int count = 0;

				k = 1;
				// Slots are numbered from fixedCount upward, so pool index = slot - fixedCount. In
				// the flag byte, bit 0 means a kind byte follows and bit 1 means a list of
				// dimensions follows.
				j = stream.readUnsignedByte();

				if ((j & 1) != 0)
					resourceKinds[i] = (byte)stream.readUnsignedByte();

				if ((j & 2) != 0)
				{
					stream.readFully(variantIndex[i] = new byte[stream.readUnsignedByte()]);

					// Calculate total slots = product of all dimension sizes for this resource
					for (int l = -1; ++l < variantIndex[i].length; k *= dimensionSizes[variantIndex[i][l]]);

					// With bit 2, every dimension combination gets its own slot, k in all.
					// Otherwise a k-byte table maps combinations to shared ordinals, and the entry
					// takes highest ordinal + 1 slots; a table of {0,1,0,1} takes 2. An entry with
					// no dimensions, or with a single combination, takes one slot.
					if ((j & 4) != 0)
						count = k - 1;
					else if (k > 1)
					{
						stream.readFully((variantTables[i] = new byte[k]));

						// Find highest ordinal used in the table to allocate slots
						for (int l = variantTables[i].length; --l >= 0; )
							if (variantTables[i][l] > count)
								count = variantTables[i][l];
					}
				}

				// Assign this resource to all its allocated slots
				for (int l = count + 1; --l >= 0;)
					slotOwner[slot++ - fixedCount] = i;
			}

			// Map remaining dynamic pool slots back for decoding
			for (i = dynamicCount + allocatedCount; --i >= 0;)
				slotIndexes[i + fixedCount] = i;

			// After the definitions comes the file list: a count, then for each file its path and
			// its record count. Counts of 3 and 5 give streamBounds {0, 3, 8}, so file 1 holds
			// pool slots 3 to 7.
			resourcePaths = new String[stream.readUnsignedShort()];
			// --- Building resource pointers ---
			streamBounds = new int[resourcePaths.length + 1];

			// Read JAR file list and record the first slot of each resource file
			for (i = -1; ++i < resourcePaths.length;)
			{
				resourcePaths[i] = stream.readUTF();
				streamBounds[i + 1] = stream.readInt() + streamBounds[i];
			}

			// Clean up the header temp stream
			stream.close();
		}
		catch (Exception e) { }

		// Resolve internal slot indices and mark initialized
		updateSlots();

		// Header errors are swallowed above. initialized is set and the header stream is dropped
		// either way.
		initialized = true;
		stream = null;
	}
	
	/**
	 * Updates a variant dimension value and refreshes all resource-to-slot mappings.
	 *
	 * @param dimension index of the variant dimension
	 * @param value new value for that dimension
	 */
	public static void setValue(int dimension, int value)
	{
		// Changing a value only re-points handles; nothing is loaded until reset().
		currentValues[dimension] = (byte)value;
		updateSlots();
	}

	/**
	 * Refreshes all resource-to-slot mappings after variant values change.
	 * Each handle maps to slotIndex - fixedCount for cache indexing.
	 */
	public static void updateSlots()
	{
		// Only fixed entries are remapped, and they store pool indices rather than slot numbers.
		// Allocated handles keep the mapping that init set up.
		for (int i = fixedCount; --i >= 0;)
			slotIndexes[i] = indexOf(i) - fixedCount;
	}
	
	/** Sets the slot flag bits for a resource by its raw index. */
	public static void setSlotState(int resourceIndex, int value)
	{
		// This assigns the whole flag byte, which replaces any marked bits 2-3 on that slot. Only
		// the slot for the current variant values is touched, and the mask drops the count part of
		// a packed handle.
		slotFlags[slotIndexes[resourceIndex & 0xffff]] = (byte)value;
	}

	/**
	 * Applies a state flag to a range of consecutive resources. Packed format:
	 * lower 16 bits = start slot, upper 16 bits = count - 1.
	 *
	 * @param packed packed range descriptor
	 * @param flag the flag bits to set
	 */
	public static void setRange(int packed, int flag)
	{
		int resourceIndex = packed & 0xffff;

		// The upper 16 bits hold count - 1, so 0x20005 covers handles 5, 6 and 7.
		for (int i = (packed >>> 16) + 1; --i >= 0; resourceIndex++)
			setSlotState(resourceIndex, flag);
	}

	/**
	 * Applies a state flag to multiple individual resource handles.
	 *
	 * @param handles array of resource IDs to mark
	 * @param flag the flag bits to set
	 */
	public static void setEach(int[] handles, int flag)
	{
		for (int i = handles.length; --i >= 0;)
			setSlotState(handles[i], flag);
	}
	
	/**
	 * Sets the state flag on every value of one dimension for a resource.
	 *
	 * @param resourceIndex index of the resource entry
	 * @param dimension the dimension to iterate over
	 * @param flag the flag bits to set
	 */
	public static void setVariants(int resourceIndex, int dimension, int flag)
	{
		for (int i = dimensionSizes[dimension]; --i >= 0; setSlotState(indexWithDim(resourceIndex, dimension, i), flag));
	}

	/** Computes slot index for a resource using the current variant values. */
	public static int indexOf(int resourceIndex)
	{
		return indexOf(resourceIndex, currentValues);
	}

	/** Computes slot index for alternate values of one dimension (used by setVariants). */
	public static int indexWithDim(int resourceIndex, int dim, int alt)
	{
		// The change is made on a copy, so currentValues itself is left untouched.
		System.arraycopy(currentValues, 0, scratch, 0, currentValues.length);
		scratch[dim] = (byte)alt;
		return indexOf(resourceIndex, scratch);
	}

	/**
	 * Core index computation: flattens dimension values into a single index using
	 * mixed-radix arithmetic (dimension sizes as bases).
	 *
	 * @param resourceIndex index of the resource entry
	 * @param values current values for each dimension
	 * @return absolute slot number in the full resource index space
	 */
	public static int indexOf(int resourceIndex, byte[] values)
	{
		// With dimensions {2, 0} of sizes 3 and 4 and values 1 and 2, the index is 1*1 + 2*3 = 7,
		// one of 12 combinations. An entry without dimensions always resolves to its first slot.
		int lookupIndex = 0;

		if (variantIndex[resourceIndex] != null)
		{
			for (int multiplier = 1, i = -1; ++i < variantIndex[resourceIndex].length; multiplier *= dimensionSizes[variantIndex[resourceIndex][i]])
				lookupIndex += multiplier * (int)values[variantIndex[resourceIndex][i]];

			// If there's a lookup table, map flattened index → actual ordinal
			if (variantTables[resourceIndex] != null)
				lookupIndex = variantTables[resourceIndex][lookupIndex];
		}

		// Add base offset for this resource entry
		return slotStart[resourceIndex] + lookupIndex;
	}

	/**
	 * Frees cached data and/or decoded objects for all slots belonging to a resource handle.
	 *
	 * @param resourceIndex the resource ID
	 * @param flag 1 = free byte data, 2 = free decoded object
	 */
	public static void clearRange(int resourceIndex, int flag)
	{
		int l, i;

		// A fixed entry frees all its variant slots, while an allocated handle frees one.
		// Allocated slots have no raw data entry, hence the bound on dataCache.
		if ((l = resourceIndex & 0xffff) < fixedCount)
		{
			i = slotStart[l];
			l = (slotStart[l + 1] - i);
			i -= fixedCount;
		}
		else
		{
			i = slotIndexes[l];
			l = 1;
		}

		for (; --l >= 0; i++)
		{
			// Free decoded objects if flag contains bit 1
			if ((flag & 2) != 0)
				objectCache[i] = null;

			// Free raw byte data if flag contains bit 0
			if ((flag & 1) != 0 && i < dynamicCount)
				dataCache[i] = null;
		}
	}

	/** Shifts and ORs a state bit into the corresponding slot flags. */
	public static void markSlot(int resourceIndex, int flag)
	{
		// Shift left by 2 into the marked bits (2-3)
		flag <<= 2;

		// A fixed entry marks every variant slot whatever the current values are; an allocated
		// handle marks a single slot.
		int l = resourceIndex & 0xffff;

		if (l < fixedCount)
		{
			// For fixed entries, iterate through all their variant slots
			for (int i = slotStart[l]; i < slotStart[l + 1];)
				slotFlags[i++ - fixedCount] |= flag;
		}
		else
			slotFlags[slotIndexes[l]] |= flag;
	}

	/**
	 * Converts and ORs state bits into slot flags for multiple resource handles.
	 *
	 * @param handles array of resource IDs
	 * @param flag the flag bits to shift by 2 and OR
	 */
	public static void markSlots(int[] handles, int flag)
	{
		// Apply markSlot logic to each handle in the array
		for (int i = handles.length; --i >= 0;)
			markSlot(handles[i], flag);
	}

	/** Marks a range of resources given a packed range descriptor. */
	public static void markRange(int packed, int flag)
	{
		int resourceIndex = packed & 0xffff;

		for (int i = (packed >>> 16) + 1; --i >= 0; resourceIndex++)
			markSlot(resourceIndex, flag);
	}

	/** Stores a decoded object directly into the object cache by resource index. */
	public static void setObject(int resourceIndex, Object o)
	{
		objectCache[slotIndexes[resourceIndex & 0xffff]] = o;
	}

	/** Returns the raw byte data for a resource by its ID. */
	public static byte[] getBytes(int resourceIndex)
	{
		return dataCache[slotIndexes[resourceIndex & 0xffff]];
	}
	
	/** Returns the decoded object for a resource ID (Image, String, or int array). */
	public static Object getObject(int resourceIndex)
	{
		Object o = null;

		// A missing object is decoded from the cached raw bytes, so it needs the bytes kept by
		// flag bit 0.
		if ((o = objectCache[slotIndexes[resourceIndex & 0xffff]]) == null)
		{
			decodeObject(slotIndexes[resourceIndex & 0xffff], dataCache[slotIndexes[resourceIndex & 0xffff]]);
			o = objectCache[slotIndexes[resourceIndex & 0xffff]];
		}

		return o;
	}

	/** True if no decoded object is present for the given resource ID. */
	public static boolean isEmpty(int resourceIndex)
	{
		return (objectCache[slotIndexes[resourceIndex & 0xffff]] == null);
	}

	/** True if a decoded object is present for the given resource ID. */
	public static boolean isLoaded(int resourceIndex)
	{
		return (objectCache[slotIndexes[resourceIndex & 0xffff]] != null);
	}

	/** Returns a decoded Image by resource ID. */
	public static Image getImage(int resourceIndex)
	{
		return (Image)getObject(resourceIndex);
	}

	/** Returns a decoded String by resource ID. */
	public static String getString(int resourceIndex)
	{
		return (String)getObject(resourceIndex);
	}

	/**
	 * Returns the text resource at offset 11 + the given index.
	 */
	public static String getText(int index)
	{
		return (String)getObject(11 + index);
	}

	/**
	 * Applies all pending evictions and loads over the whole dynamic pool,
	 * then closes the stream.
	 */
	public static void reset() throws Exception
	{
		// Every pool slot is processed, then the file is closed, so the next load starts again
		// from the first resource file.
		loadUpTo(dynamicCount - 1);
		close();
	}

	/** Closes the shared DataInputStream and resets stream position. */
	public static void close()
	{
		if (stream != null)
		{
			try { stream.close(); } catch (IOException _e) { }
			stream = null;
		}

		// streamPos 0 matches a closed stream, because the next load begins at the first file.
		streamPos = 0;
	}

	/**
	 * Applies pending evictions, then loads and decodes the requested slots
	 * up to the specified slot index.
	 *
	 * @param lastSlot highest slot number to load
	 */
	private static void loadUpTo(int lastSlot) throws Exception
	{
		// Evict cached data for slots that are marked but no longer requested
		for (int i = slotFlags.length; --i >= 0;)
		{
			int l;

			// A slot is evicted when a mark bit (2-3) is set and the matching request bit (0-1) is
			// not: mark 1 without request 1 drops raw data, and mark 2 without request 2 drops the
			// object.
			if (((l = (slotFlags[i] >> 2) & (~slotFlags[i]))&1) != 0)
			if (i < dynamicCount)
				dataCache[i] = null;

			// Evict converted objects the same way
			if ((l & 2) != 0)
				objectCache[i] = null;

			// Clear the marked bits (2-3), keep the request bits
			slotFlags[i] &= (1 | 2);
		}

		// The search picks the file whose range reaches streamPos. When streamPos sits exactly on
		// a boundary it picks the earlier file, and the first loop step moves on to the next one.
		int pos, fileIndex;

		// Find which resource file holds the current stream position
		for (fileIndex = -1; streamBounds[++fileIndex + 1] < streamPos;);

		// Position to where we left off
		for (pos = streamPos - 1; ++pos <= lastSlot;)
		{
			// Advance to next resource file if current one is exhausted
			if (pos == streamBounds[fileIndex + 1])
			{
				// Close current JAR and move to next file in the resource list
				streamPos = pos;
				// The next file is opened lazily below, and its first record belongs to slot pos.
				fileIndex++;

				if (stream != null)
				{
					stream.close();
					stream = null;
				}
			}

			// Check if we need to decode (object missing but flag says we want it)
			int l = (objectCache[pos] == null && (slotFlags[pos] & 2) != 0) ? 1 : 0;

			// Check if raw data needs to be fetched from the JAR stream
			byte[] buf;

			// Bytes are read when bit 0 asks to keep them or a decode needs them. The stream only
			// moves forward and skips the length-prefixed records between streamPos and pos, so
			// slots must be visited in ascending order.
			if (dataCache[pos] == null && ((slotFlags[pos] & 1) != 0 || l != 0))
			{

				// Open a new DataInputStream for the current resource file in the list
				if (stream == null)
					stream = new DataInputStream(resourcePaths.getClass().getResourceAsStream(resourcePaths[fileIndex]));

				// Skip forward to the correct entry within the JAR file
				for (int count = pos - streamPos; --count >= 0; stream.readFully(new byte[stream.readInt()]));

				// Read one resource record from the stream (length-prefixed)
				stream.readFully(buf = new byte[stream.readInt()]);
				// The stream now sits at the record of the next slot.
				streamPos = pos + 1;
			}
			else
			{
				// Data already in memory — reuse existing byte buffer
				buf = dataCache[pos];
			}

			// Without bit 0, the bytes serve only the decode and are not kept. Request bits apply
			// once and are cleared after the slot is processed.
			if ((slotFlags[pos] & 1) != 0)
				dataCache[pos] = buf;

			// Decode resource into its proper Java object type (Image, String, int[])
			if (l != 0)
				decodeObject(pos, buf);

			// Clear this slot's flags — loading complete
			slotFlags[pos] = 0;

		}

		// Recompute slot indices after all loads are complete
		updateSlots();
	}

	/**
	 * Decodes raw byte data into a typed Java object based on the resource kind.
	 *
	 * @param slotIndex slot to store the decoded object in
	 * @param buf raw byte data loaded from the JAR stream
	 */
	private static void decodeObject(int slotIndex, byte[] buf)
	{
		Object o = null;

		// The kind comes from the entry that owns the slot, so all variant slots of an entry
		// decode the same way.
		switch (resourceKinds[slotOwner[slotIndex]])
		{
			case 1:
				o = Image.createImage(buf, 0, buf.length);
				break;

			case 2:
			case 3:
			case 4:
				o = bytesToInts(buf);
				break;

			case 5:
				try { o = new String(buf, "UTF-8"); }
				catch (Exception e) { }
				break;

			default:
				o = buf;
				break;
		}

		// Store decoded object in cache for fast subsequent access
		objectCache[slotIndex] = o;
	}

	/**
	 * Converts a raw byte array to an int array (4 bytes per int, big-endian).
	 *
	 * @param b source byte array
	 * @return new int array with length = b.length >> 2
	 */
	public static int[] bytesToInts(byte[] b)
	{
		// Expects a length that is a multiple of four. The bytes 00 00 01 02 give 258.
		int[] a = new int[b.length >> 2];
		int i = b.length;

		while (i > 0)
		{
			--i; int j = i >> 2;
			a[j] = (b[i] & 0xff);
			--i; a[j] |= ((b[i] & 0xff) << 8);
			--i; a[j] |= ((b[i] & 0xff) << 16);
			--i; a[j] |= ((b[i] & 0xff) << 24);
		}

		return a;
	}

	/** Triggers garbage collection and yields the CPU — called after freeing resources. */
	public static void gc()
	{

		System.gc();
		Thread.yield();
	}
	
	/**
	 * Allocates additional dynamic slots beyond the pre-allocated dynamicCount.
	 * Returns a packed handle encoding both the base index and count.
	 *
	 * @param count number of slots to allocate
	 * @return packed handle: lower 16 = base index, upper 16 = count - 1
	 */
	public static int allocate(int count)
	{
		// Handles continue after the fixed and dynamic ranges and use the packed format of
		// setRange. With 10 fixed slots, 20 dynamic and none allocated, allocate(3) returns 30 | 2
		// << 16 = 0x2001E; + binds before |.
		int handle = allocatedCount + (dynamicCount + fixedCount) | ((count - 1) << 16);

		allocatedCount += count;
		return handle;
	}
	
	/** Shortcut for allocating a single slot. */
	public static int allocateOne()
	{
		return allocate(1);
	}
}
